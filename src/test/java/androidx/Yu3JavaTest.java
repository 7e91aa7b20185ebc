/*
 * Drives the Yu3Java helpers the way the iApp engine does: it looks each one up by name, passes a
 * shared NUM map, and checks the values the helper leaves in NUM. CloudServerRule serves the files
 * written into tmp.data over local HTTP and points security.server at that server, so the network
 * helpers reach that folder. Robolectric supplies the application, an activity, the package
 * manager, settings, app ops and the notification manager that the helpers read or change.
 */
package androidx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.EvdeDor.CloudServerRule.sha256;
import static com.EvdeDor.CloudServerRule.write;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.Settings;

import com.EvdeDor.AutoGuardService;
import com.EvdeDor.CloudServerRule;
import com.EvdeDor.RemoteNotifyService;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

/** The helpers as the iApp engine calls them: by name, with (activity, app, y_this, vars2, STR, NUM). */
@RunWith(RobolectricTestRunner.class)
public class Yu3JavaTest {

    /**
     * Each test gets a fresh folder and server, and the rule stops the server and clears the
     * property afterwards.
     */
    @Rule public CloudServerRule tmp = new CloudServerRule();

    private Application app;
    private Activity activity;
    /**
     * Stands in the place of the engine's NUM map: helpers read their inputs from it and write
     * their results back, so keys set by one call feed the next call within a test.
     */
    private HashMap<String, Object> num = new HashMap<String, Object>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Finds a public static method with the engine's six-parameter signature; an unknown name
     * fails with NoSuchMethodException.
     */
    private void call(String helper) throws Exception {
        Method m = Yu3Java.class.getMethod(helper, Activity.class, Context.class, Object.class,
            HashMap.class, HashMap.class, HashMap.class);
        // The receiver is null because the helpers are static. The other two maps are fresh on
        // each call, so only NUM carries values from one call to the next.
        m.invoke(null, activity, app, this, new HashMap<String, Object>(), new HashMap<String, Object>(), num);
    }

    @Test
    public void yuCallsTheEngine() {
        assertEquals(0, Yu3Java.yu(this, "s.a = 1"));
        Yu3Java.syso(this, "hello");
    }

    @Test
    public void nameDbFromServerIsMatchedAgainstEachName() throws Exception {
        // The served name list adds two words to the built-in ones.
        write(new File(tmp.data, "mian1.json"), "[\"锁机王\", \"清理大师\"]");
        call("loadNameDb");
        // Five names means the three built-in ones plus the two served. The set comparison ignores
        // the order of the newline-joined list.
        assertEquals(5, num.get("nameDBCount"));
        assertEquals(new HashSet<String>(Arrays.asList("锁机", "大狗叫病毒", "敲诈者", "锁机王", "清理大师")),
            new HashSet<String>(Arrays.asList(((String) num.get("nameDB")).split("\n"))));

        // The spaces around the name must not stop the match, so the helper is expected to trim
        // the name first.
        num.put("appName2", " 清理大师 ");
        call("checkNameHitAppName");
        assertEquals(true, num.get("nameHit"));
        num.put("appName", "计算器");
        call("checkNameHit");
        assertEquals(false, num.get("nameHit"));
        num.put("apkName", "锁机王");
        call("checkNameHitApk");
        assertEquals(true, num.get("nameHit2"));

        // With nameDB gone from NUM, the check is expected to find no hit rather than fail.
        num.remove("nameDB");
        call("checkNameHitApk");
        assertEquals(false, num.get("nameHit2"));
    }

    @Test
    public void nameDbKeepsBuiltInWordsWhenServerAnswers404() throws Exception {
        // No mian1.json is written, so the download fails with 404 and only the three built-in
        // words remain.
        call("loadNameDbB");
        assertEquals(3, num.get("nameDBCount"));
        // This message matches what NetHelper.readBody throws for a non-200 status.
        assertEquals("HTTP Code: 404", com.EvdeDor.AppNameDB.lastError);
    }

    @Test
    public void installedAppGivesLabelPathAndSize() throws Exception {
        // The file holds five bytes, so the expected file size is 5.
        File apk = write(tmp.newFile("app.apk"), "12345");
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.some.app";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = "com.some.app";
        pkg.applicationInfo.nonLocalizedLabel = "相册";
        pkg.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(pkg);

        num.put("pkgName", "com.some.app");
        call("resolveAppInfo");
        call("readApkFileSize");
        assertEquals("相册", num.get("appName"));
        assertEquals(apk.getPath(), num.get("apkPath2"));
        assertEquals(5L, num.get("fileSize"));

        // For a package that is not installed, the helpers fall back to the package name as the
        // label, an empty path and a size of 0.
        num.put("pkgName", "com.not.installed");
        call("resolveAppInfo2");
        call("readApkFileSizeB");
        assertEquals("com.not.installed", num.get("appName2"));
        assertEquals("", num.get("apkPath2"));
        assertEquals(0L, num.get("fileSize"));
    }

    @Test
    public void apkArchiveGivesPackageAndLabel() throws Exception {
        // target/resources.ap_ is this app's manifest packaged by aapt during the build
        num.put("apkPath", new File("target/resources.ap_").getAbsolutePath());
        call("parseApkInfo");
        assertEquals("com.EvdeDor", num.get("apkPkg"));
        assertEquals("Security", num.get("apkName"));

        // A file that is not a zip must leave both fields empty rather than throw.
        num.put("apkPath", write(tmp.newFile("broken.apk"), "not a zip").getPath());
        call("parseApkInfo");
        assertEquals("", num.get("apkPkg"));
        assertEquals("", num.get("apkName"));
    }

    @Test
    public void listAllApksWalksSharedStorage() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File a = write(new File(root, "a.apk"), "1");
        // The upper-case extension still counts, because FileScanner lower-cases names before it
        // checks them.
        File b = write(new File(root, "Download/b.APK"), "2");
        File c = write(new File(root, "Android/data/x/files/c.apk"), "3");
        write(new File(root, "Download/readme.txt"), "4");
        // A name that only contains "apk", or that ends in ".zip", is left out.
        write(new File(root, "Download/apk.zip"), "5");
        call("listAllApks");
        String list = (String) num.get("apkList");
        assertTrue(list.endsWith("\n"));
        assertEquals(new HashSet<String>(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath(), c.getAbsolutePath())),
            new HashSet<String>(Arrays.asList(list.split("\n"))));
    }

    @Test
    public void uploadToCloudAndParseScore() throws Exception {
        File bad = write(tmp.newFile("bad.apk"), "malware body");
        // The test expects a file whose SHA-256 is listed here to come back as
        // "100|Trojan.Locker".
        write(new File(tmp.data, "bad_hashes.txt"), sha256(bad) + " Trojan.Locker\n");
        num.put("apkPath2", bad.getPath());
        call("uploadToCloud");
        assertEquals("100|Trojan.Locker", num.get("cloudRes"));
        // The score is the text before the first '|'. The limit of 2 keeps any '|' inside the
        // detail together.
        num.put("cScore", ((String) num.get("cloudRes")).split("\\|", 2)[0]);
        call("parseCScore");
        assertEquals(100, num.get("cScoreInt"));

        // The C variant reads apkPath where the plain one read apkPath2. A hash that is not listed
        // is expected to give score 0.
        num.put("apkPath", write(tmp.newFile("good.apk"), "clean body").getPath());
        call("uploadToCloudC");
        assertEquals("0|未发现风险", num.get("cloudRes"));

        // With the server stopped, the connection is refused and the helper is expected to store
        // "-1|" plus the exception instead of throwing.
        tmp.server.stop(0);
        call("uploadToCloudB");
        assertTrue(((String) num.get("cloudRes")).startsWith("-1|java.net.ConnectException"));
        num.put("cScore", "-1|err");
        // A failed-scan string such as "-1|err" is expected to end up as score 0, not -1.
        call("parseCScoreRetry");
        assertEquals(0, num.get("cScoreInt"));
    }

    @Test
    public void downloadVirusDbGivesTextOrNull() throws Exception {
        write(new File(tmp.data, "list.txt"), "com.bad.one\ncom.bad.two\n");
        call("downloadVirusDb");
        assertEquals("com.bad.one\ncom.bad.two\n", num.get("vdb"));

        // Without the file the download fails, and the helper is expected to store null under vdb
        // rather than leave the key out.
        new File(tmp.data, "list.txt").delete();
        call("downloadVirusDbB");
        assertTrue(num.containsKey("vdb"));
        assertNull(num.get("vdb"));
    }

    @Test
    public void scanReportIsReadAsOneLineAndDeleted() throws Exception {
        // The report lives in the app's external files folder as one '|'-separated line.
        File report = write(new File(app.getExternalFilesDir(null), "scan_report.txt"), "safe|相册|com.a|0|ok\n");
        call("readScanReport");
        assertEquals(true, num.get("reportExists"));
        assertEquals("safe|相册|com.a|0|ok", num.get("report"));

        call("deleteScanReport");
        assertFalse(report.exists());
        // Once the file is gone, the B variant must report false and an empty string, not null.
        call("readScanReportB");
        assertEquals(false, num.get("reportExists"));
        assertEquals("", num.get("report"));
    }

    @Test
    public void settingsPagesStartTheRightScreen() throws Exception {
        num.put("rPkgName", "com.bad.app");
        call("openRemotePkgDetails");
        // Robolectric records each started activity, and getNextStartedActivity takes them off in
        // order.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.bad.app", i.getDataString());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        call("openAllFilesSettings");
        i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, i.getAction());
        assertEquals("package:com.EvdeDor", i.getDataString());

        call("openAccessibilitySettings");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void statusFromGuardInstanceSettingsAndStorageAccess() throws Exception {
        AutoGuardService guard = Robolectric.setupService(AutoGuardService.class);
        // Setting instance directly makes the guard count as running without connecting it.
        AutoGuardService.instance = guard;
        call("checkAutoGuardOn");
        assertEquals(true, num.get("isOn"));

        // onDestroy clears instance, so the check must fall back to the secure setting.
        guard.onDestroy();
        call("checkAutoGuardOn");
        assertEquals(false, num.get("isOn"));
        // The enabled list is colon-separated, and the check must find this app's component among
        // other entries.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.other/.X:com.EvdeDor/com.EvdeDor.AutoGuardService");
        call("checkAutoGuardOn");
        assertEquals(true, num.get("isOn"));

        ShadowEnvironment.addExternalDir("sdcard");
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Here the MANAGE_EXTERNAL_STORAGE app op decides all-files access: IGNORED must read as
        // false and ALLOWED as true.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
            app.getPackageName(), AppOpsManager.MODE_IGNORED);
        call("checkAllFileAccess");
        assertEquals(false, num.get("hasAllFile"));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
            app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        call("checkAllFileAccess");
        assertEquals(true, num.get("hasAllFile"));
    }

    @Test
    public void channelsAreCreated() throws Exception {
        call("createAutoScanChannel");
        call("createVirusMonitorChannel");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The auto-scan channel must have high importance; for the monitor channel, only its
        // existence is checked.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("auto_scan").getImportance());
        assertNotNull(nm.getNotificationChannel("virus_monitor"));
    }

    @Test
    public void remoteNotifyServiceStartsInForeground() throws Exception {
        call("startRemoteNotifyService");
        assertEquals(true, num.get("remoteStartOK"));
        // The helper only requests the start. The service is then built and started by hand,
        // because Robolectric does not run started services itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RemoteNotifyService.class.getName(), started.getComponent().getClassName());

        RemoteNotifyService service = Robolectric.buildService(RemoteNotifyService.class, started)
            .create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        Notification n = shadow.getLastForegroundNotification();
        assertFalse(shadow.isForegroundStopped());
        // The channel id and its description come from AutoGuardService.createRemoteChannel, which
        // onStartCommand calls first.
        assertEquals("remote_notify", n.getChannelId());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("来自服务器的推送通知", nm.getNotificationChannel("remote_notify").getDescription());
        assertNull(service.onBind(started));
    }

    @Test
    public void checkDeviceListsDebuggingAndDeveloperOptions() throws Exception {
        // Turning both global settings on gives two findings in DeviceScanner's count-then-lines
        // format.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        call("checkDevice");
        // The missing root line means that none of the su paths exists where the test runs.
        assertEquals("2@@USB 调试已开启\n开发者选项已开启", num.get("deviceResult"));

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        call("checkDevice");
        assertEquals("0@@", num.get("deviceResult"));
    }

    @Test
    public void benchmarkGivesScores() throws Exception {
        // Each benchmark is expected to leave r_* results in NUM, which computeScores then reads.
        for (String bench : new String[] {"benchIntOps", "benchFloatOps", "benchMultiThread", "benchMemory", "benchSha256", "benchIo"}) {
            call(bench);
        }
        call("computeScores");
        // out_score7 is the total, " 分", a newline and a level word; the pattern accepts any total
        // and any level.
        assertTrue((String) num.get("out_score7"), ((String) num.get("out_score7")).matches("\\d+ 分\n\\S+"));
        assertTrue(((String) num.get("out_score8")).contains("CPU 核心数：" + Runtime.getRuntime().availableProcessors() + " 核"));
        assertTrue(Long.parseLong((String) num.get("r_io_wms")) >= 1);
    }

    @Test
    public void computeScoresCapsAndLevels() throws Exception {
        // Each part is capped, and the expected total of 60000 is 10000 + 7500 + 25000 + 7500 +
        // 7500 + 2500 + 0.
        num.put("r_ops_int", "250000000");   // 10000 of 20000
        num.put("r_ops_fp", "40000000");     // 7500 of 15000
        num.put("r_ops_mt", "4000000000");   // capped at 25000
        num.put("r_mem_bytes", "600000000"); // 7500
        num.put("r_sha_bytes", "250000000"); // 7500
        num.put("r_io_wms", "40");           // 2500
        num.put("r_io_rms", "-1");           // failed: 0
        num.put("r_cores", "8");
        call("computeScores");
        assertEquals("60000 分\n中端", num.get("out_score7"));
        assertTrue(((String) num.get("out_score8")).contains("CPU 多线程运算：25000 分\n"));
        assertTrue(((String) num.get("out_score8")).contains("磁盘 IO 速度：2500 分\n"));

        // A read time of 10 ms adds 5000, giving 65000, which the expected level places one step
        // higher.
        num.put("r_io_rms", "10");           // +5000
        call("computeScores");
        assertEquals("65000 分\n中高端", num.get("out_score7"));
        // Zeroing the integer and multi-thread results removes 10000 and 25000: 65000 - 35000 =
        // 30000.
        num.put("r_ops_int", "0");
        num.put("r_ops_mt", "0");
        call("computeScores");
        assertEquals("30000 分\n中低端", num.get("out_score7"));
        // Zeroing floating point removes another 7500, leaving 22500 at the lowest level.
        num.put("r_ops_fp", "0");
        call("computeScores");
        assertEquals("22500 分\n入门级", num.get("out_score7"));
    }

    @Test
    public void elapsedTimeInWholeSeconds() throws Exception {
        // Timestamps are millisecond strings: 6999 - 1000 = 5999 ms truncates to "5", and 61000 -
        // 1000 = 60000 ms gives "60".
        num.put("startTs", "1000");
        num.put("nowTs", "6999");
        num.put("endTs", "61000");
        call("computeUsedTime");
        call("computeTotalTime");
        assertEquals("5", num.get("usedTime"));
        assertEquals("60", num.get("totalTime"));

        // A nowTs that is not a number is expected to give "0" instead of an exception.
        num.put("nowTs", "soon");
        call("computeUsedTimeD");
        assertEquals("0", num.get("usedTime"));
    }
}
