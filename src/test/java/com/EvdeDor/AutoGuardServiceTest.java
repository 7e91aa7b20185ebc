/*
 * Checks AutoGuardService end to end. Each test installs packages into Robolectric's package
 * manager, connects the guard, and reads the one-line verdict the guard writes to scan_report.txt,
 * along with its auto_log.txt and the notifications it posts. Verdict lines read
 * status|label|package|score|reason. The scan runs on its own thread, so the tests poll for the
 * report.
 */
package com.EvdeDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.EvdeDor.CloudServerRule.sha256;
import static com.EvdeDor.CloudServerRule.write;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.accessibility.AccessibilityEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoGuardServiceTest {

    @Rule public CloudServerRule tmp = new CloudServerRule();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with two cloud names served, so any label that matches either one is
        // flagged.
        write(new File(tmp.data, "mian1.json"), "[\"锁机王\",\"清理大师\"]");
    }

    private File apk(String name, String content) throws Exception {
        return write(tmp.newFile(name), content);
    }

    /**
     * The same time goes into first install and last update, which lets a test make a package look
     * new or old.
     */
    private void install(String pkgName, String label, File apk, int flags, long installTime) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = pkgName;
        pkg.firstInstallTime = pkg.lastUpdateTime = installTime;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkgName;
        pkg.applicationInfo.nonLocalizedLabel = label;
        pkg.applicationInfo.sourceDir = apk.getAbsolutePath();
        pkg.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(pkg);
    }

    private void install(String pkgName, String label, File apk) {
        install(pkgName, label, apk, 0, System.currentTimeMillis());
    }

    private void uninstall(String pkgName) {
        shadowOf(app.getPackageManager()).deletePackage(pkgName);
    }

    /** Connects a new guard, as Android does when the service is enabled: it scans new installs. */
    private AutoGuardService connect() {
        AutoGuardService guard = Robolectric.setupService(AutoGuardService.class);
        guard.onServiceConnected();
        return guard;
    }

    private File report() {
        return new File(app.getExternalFilesDir(null), "scan_report.txt");
    }

    /** Waits for the report line: the scan thread creates the file before it writes the line. */
    private String awaitReport() throws Exception {
        // Polls at most 200 times every 50 ms, ten seconds in all, while the file is missing or
        // still empty; length() is 0 for a missing file too.
        for (int i = 0; i < 200 && report().length() == 0; i++) Thread.sleep(50);
        return new String(Files.readAllBytes(report().toPath()), StandardCharsets.UTF_8).trim();
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "auto_log.txt").toPath()),
            StandardCharsets.UTF_8);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void connectClearsOldFilesCreatesChannelsAndDestroyClearsInstance() throws Exception {
        // Connecting must delete an old report, so later waits never read a stale verdict.
        write(report(), "danger|old|old.pkg|100|old");
        AutoGuardService guard = connect();
        assertFalse(report().exists());
        assertTrue(log().contains("=== 服务已连接 ==="));
        assertNotNull(notifications().getNotificationChannel("auto_scan_v2"));
        assertNotNull(notifications().getNotificationChannel("remote_notify"));
        assertEquals(guard, AutoGuardService.instance);

        guard.onInterrupt();
        assertTrue(log().contains("=== 服务被中断 ==="));
        guard.onDestroy();
        assertNull(AutoGuardService.instance);
    }

    @Test
    public void localPackageListGivesDangerAndAlert() throws Exception {
        // The cached package list on shared storage holds the installed package on its second
        // line.
        write(new File(Environment.getExternalStorageDirectory(), "virus_cache.txt"), "com.other\ncom.bad.locker\n");
        install("com.bad.locker", "壁纸", apk("a.apk", "x"));
        connect();
        assertEquals("danger|壁纸|com.bad.locker|100|命中本地包名病毒库", awaitReport());
        // The test expects notification ID 20002 for this danger verdict.
        assertNotNull(shadowOf(notifications()).getNotification(20002));
    }

    @Test
    public void localPackageListFallsBackToFilesDir() throws Exception {
        // With no copy on shared storage, the guard must use the copy in its external files
        // folder.
        write(new File(app.getExternalFilesDir(null), "virus_cache.txt"), "com.bad.locker\n");
        install("com.bad.locker", "壁纸", apk("a.apk", "x"));
        connect();
        assertTrue(awaitReport().startsWith("danger|壁纸|com.bad.locker|100|"));
    }

    @Test
    public void cloudNameListGivesDanger() throws Exception {
        // Only the label matches a served name; the package name is not listed anywhere.
        install("com.some.app", "锁机王", apk("a.apk", "x"));
        connect();
        assertEquals("danger|锁机王|com.some.app|100|命中云端应用名病毒库", awaitReport());
    }

    @Test
    public void serverDownKeepsBuiltInWordsAndReportsSafe() throws Exception {
        // With the server stopped, loading the names fails. The built-in word "锁机" still flags the
        // app, and lastError is filled in.
        tmp.server.stop(0);
        install("com.some.app", "锁机", apk("a.apk", "x"));
        connect();
        assertEquals("danger|锁机|com.some.app|100|命中云端应用名病毒库", awaitReport());
        assertTrue(AppNameDB.lastError.length() > 0);
        // Uninstalling keeps the first package out of the next connect's scan, so the next report
        // must belong to the second app.
        uninstall("com.some.app");

        install("com.other.app", "相册", apk("b.apk", "y"));
        // The failed cloud scan leaves the app marked safe with score 0.
        connect();
        assertEquals("safe|相册|com.other.app|0|云查杀异常", awaitReport());
    }

    @Test
    public void oversizeApkIsSafeWithoutUpload() throws Exception {
        File big = tmp.newFile("big.apk");
        RandomAccessFile raf = new RandomAccessFile(big, "rw");
        // setLength makes a 51 MiB file (53,477,376 bytes) without writing any data. Even with its
        // hash listed, the file must be skipped as too large and never uploaded.
        raf.setLength(51L * 1024 * 1024);
        raf.close();
        write(new File(tmp.data, "bad_hashes.txt"), sha256(big) + " Trojan.Big\n");
        install("com.big.game", "大游戏", big);
        connect();
        assertEquals("safe|大游戏|com.big.game|0|文件过大(51MB)，跳过云查杀", awaitReport());
    }

    @Test
    public void cloudScanGivesSuspectForListedApkAndSafeOtherwise() throws Exception {
        File bad = apk("bad.apk", "malware body");
        write(new File(tmp.data, "bad_hashes.txt"), sha256(bad) + " Trojan.Locker\n");
        install("com.bad.app", "工具箱", bad);
        connect();
        assertEquals("suspect|工具箱|com.bad.app|100|Trojan.Locker", awaitReport());
        // The cloud alert 20003 can appear after the report line, so the test polls for it up to
        // 100 times every 20 ms.
        for (int i = 0; i < 100 && shadowOf(notifications()).getNotification(20003) == null; i++) Thread.sleep(20);
        assertNotNull(shadowOf(notifications()).getNotification(20003));
        uninstall("com.bad.app");

        install("com.good.app", "计算器", apk("good.apk", "clean body"));
        connect();
        assertEquals("safe|计算器|com.good.app|0|未发现风险", awaitReport());
        uninstall("com.good.app");

        // The source path names a file that was never created, which must give the missing-APK
        // verdict.
        install("com.gone.app", "已删除", new File(tmp.getRoot(), "missing.apk"));
        connect();
        assertEquals("safe|已删除|com.gone.app|0|APK 文件不存在", awaitReport());
    }

    @Test
    public void watchSkipsOwnSystemVendorAndOldAppsAndRescansOnlyAfterCooldown() throws Exception {
        AutoGuardService guard = connect();
        long now = System.currentTimeMillis();
        File a = apk("a.apk", "x");
        // None of these four is expected to be logged as a new install; one has FLAG_SYSTEM and
        // one was installed 120 s ago.
        install("com.sys.tool", "系统工具", a, ApplicationInfo.FLAG_SYSTEM, now);
        install("com.huawei.market", "应用市场", a, 0, now);
        install("com.my.launcher", "桌面", a, 0, now);
        install("com.old.app", "旧应用", a, 0, now - 120 * 1000);
        guard.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertFalse(log().contains("发现新装应用"));

        install("com.new.app", "锁机王", a, 0, now);
        guard.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        // The second event comes right after the first, inside the 3 s window, so the new package
        // is not seen yet.
        assertFalse("events within 3 s are ignored", log().contains("com.new.app"));

        // Reconnecting scans the installed packages directly, without waiting for an event.
        guard.onServiceConnected();
        assertTrue(awaitReport().startsWith("danger|锁机王|com.new.app|"));
        guard.onServiceConnected();
        // Connecting deletes the old report, and because the package was checked less than 60 s
        // ago, no new report is written.
        assertFalse("not scanned again within 60 s", report().exists());
    }
}
