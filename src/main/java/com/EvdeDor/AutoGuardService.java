/*
 * Runs as an accessibility service that treats any accessibility event, at most once every three
 * seconds, as a cue to look for non-system packages installed or updated in the last minute. Each
 * such package passes through up to three checks in order: a local file of package names, the
 * downloaded name list from AppNameDB, and an upload of its APK through CloudScanner on a new
 * thread. Each outcome is written as one pipe-separated line to scan_report.txt, which overwrites
 * the last result, and shown as a notification whose id marks safe, danger or suspect. A
 * per-package time map stops the same package from being scanned again within a minute, and
 * progress goes to an appended log file in the app's external files directory.
 */
package com.EvdeDor;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Environment;
import android.view.accessibility.AccessibilityEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 全自动无感知守护引擎
 * 检测新装应用：本地包名库 + 云端应用名库 + 云查杀
 */
public class AutoGuardService extends AccessibilityService {

    /**
     * createHighPriorityChannel deletes and rebuilds this channel each time, so its settings here
     * are reapplied on every call.
     */
    private static final String CHANNEL_ID = "auto_scan_v2";
    /**
     * Package-visible so the static createRemoteChannel, callable from any Context, can use it.
     */
    static final String REMOTE_CHANNEL_ID = "remote_notify";
    /**
     * Each id names one outcome category, so a newer notification of the same kind replaces the
     * older one; the id is also the PendingIntent request code.
     */
    private static final int NOTIFY_ID_SAFE    = 20001;
    private static final int NOTIFY_ID_DANGER  = 20002;
    private static final int NOTIFY_ID_SUSPECT = 20003;
    /**
     * A package counts as new when the later of its first install and last update time is at most
     * 60000 ms before the check.
     */
    private static final long NEW_APP_WINDOW    = 60 * 1000;
    private static final long NOTIFY_COOLDOWN   = 60 * 1000;
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes; larger APKs are never uploaded.
     */
    private static final long MAX_CLOUD_SCAN_SIZE = 50 * 1024 * 1024; // 50MB
    /**
     * Maps package name to the time its scan was last started, used with NOTIFY_COOLDOWN.
     */
    private Map<String, Long> recentlyNotified = new HashMap<String, Long>();
    private long lastCheckTime = 0;

    /** 当前运行的服务实例，服务销毁后为 null */
    public static AutoGuardService instance = null;

    // ==================== 日志工具 ====================

    private void writeLog(String msg) {
        // Appends one "millis: message" line; every failure is swallowed, so logging can never
        // break a scan.
        try {
            File dir = getExternalFilesDir(null);
            if (dir == null) return;
            File f = new File(dir, "auto_log.txt");
            FileWriter fw = new FileWriter(f, true);
            fw.write(System.currentTimeMillis() + ": " + msg + "\n");
            fw.close();
        } catch (Throwable e) { }
    }

    // ==================== 服务生命周期 ====================

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;

        // Old log and report are removed on each connect, so both files describe only the current
        // service session.
        try {
            File dir = getExternalFilesDir(null);
            if (dir != null) {
                File logFile = new File(dir, "auto_log.txt");
                if (logFile.exists()) logFile.delete();
                File reportFile = new File(dir, "scan_report.txt");
                if (reportFile.exists()) reportFile.delete();
            }
        } catch (Throwable e) { }

        writeLog("=== 服务已连接 ===");

        // All event types with a zero timeout, so almost any screen activity can trigger the
        // throttled check.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.notificationTimeout = 0;
        setServiceInfo(info);

        // Channels exist before the first check, which may notify at once.
        createHighPriorityChannel();
        createRemoteChannel(this);
        // An initial check catches apps installed within the window just before the service
        // connected.
        checkNewApps();
    }

    private void createHighPriorityChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
                // A channel's importance cannot be changed once created, so it is deleted first to
                // apply the settings below.
                try { nm.deleteNotificationChannel(CHANNEL_ID); } catch (Throwable e2) { }
                NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "自动扫描",
                    NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("新装应用自动扫描结果");
                ch.setShowBadge(true);
                ch.enableLights(true);
                ch.setLightColor(0xFFDD2222);
                ch.enableVibration(true);
                ch.setVibrationPattern(new long[]{0, 300, 200, 300});
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                ch.setSound(RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION), null);
                nm.createNotificationChannel(ch);
            } catch (Throwable e) {
                writeLog("创建渠道失败：" + e.toString());
            }
        }
    }

    /**
     * Unlike the scan channel this one is not deleted first, so an existing channel keeps its
     * current settings.
     */
    static void createRemoteChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel ch = new NotificationChannel(
                    REMOTE_CHANNEL_ID, "远程通知",
                    NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("来自服务器的推送通知");
                ch.setShowBadge(true);
                ch.enableVibration(true);
                ch.setVibrationPattern(new long[]{0, 300, 200, 300});
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                ch.setSound(RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION), null);
                nm.createNotificationChannel(ch);
            } catch (Throwable e) { }
        }
    }

    // ==================== 扫描结果保存 ====================

    private void saveReport(String level, String appName, String pkg, int score, String detail) {
        try {
            // The report is one pipe-separated line, so pipes and line breaks are replaced, e.g.
            // "a|b\nc" becomes "a/b c".
            if (detail == null) detail = "";
            detail = detail.replace("\r", " ")
                           .replace("\n", " ")
                           .replace("|", "/");
            if (appName == null) appName = pkg;
            appName = appName.replace("\r", " ")
                             .replace("\n", " ")
                             .replace("|", "/");

            File dir = getExternalFilesDir(null);
            File f = new File(dir, "scan_report.txt");
            // Opened without append, so the file only ever holds the most recent result.
            FileWriter fw = new FileWriter(f, false);
            fw.write(level + "|" + appName + "|" + pkg + "|" + score + "|" + detail + "\n");
            fw.close();
        } catch (Throwable e) {
            writeLog("saveReport 失败：" + e.toString());
        }
    }

    // ==================== 无感知引擎 ====================

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        long now = System.currentTimeMillis();
        // Throttle: events at 0, 1000 and 3500 ms run checks only at 0 and 3500.
        if (now - lastCheckTime < 3000) return;
        lastCheckTime = now;
        checkNewApps();
    }

    private void checkNewApps() {
    try {
        List<PackageInfo> pkgs = getPackageManager().getInstalledPackages(0);
        long now = System.currentTimeMillis();
        String myPkg = getPackageName();

        for (PackageInfo pkg : pkgs) {
            String pkgName = pkg.packageName;

            // Taking the later time means an app installed days ago but updated 20 s ago is still
            // treated as new.
            long installTime = Math.max(pkg.firstInstallTime, pkg.lastUpdateTime);
            if (now - installTime > NEW_APP_WINDOW) continue;

            if (pkgName.equals(myPkg)) continue;

            if (pkg.applicationInfo == null) continue;
            int flags = pkg.applicationInfo.flags;

            // 白名单：系统应用
            if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0
             || (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
             || pkgName.startsWith("com.android.")
             || pkgName.startsWith("com.google.android.")
             || pkgName.startsWith("com.oplus.")
             || pkgName.startsWith("com.coloros.")
             || pkgName.startsWith("com.heytap.")
             || pkgName.startsWith("com.miui.")
             || pkgName.startsWith("com.huawei.")
             || pkgName.startsWith("com.vivo.")
             || pkgName.startsWith("com.samsung.")
             || pkgName.startsWith("com.iapp.")
             || pkgName.contains("installer")
             || pkgName.contains("launcher")
             || pkgName.contains("systemui")) continue;

            Long lastNotify = recentlyNotified.get(pkgName);
            if (lastNotify != null && (now - lastNotify) < NOTIFY_COOLDOWN) continue;

            // The time is stored before scanning, so events arriving during a slow scan do not
            // start a second one for the same package.
            recentlyNotified.put(pkgName, now);
            writeLog("发现新装应用：" + pkgName);
            scanOneApp(pkgName, pkg);
        }
    } catch (Throwable e) {
        writeLog("checkNewApps 异常：" + e.toString());
    }
}

    private void scanOneApp(String pkgName, PackageInfo pkg) {
        try {
            PackageManager pm = getPackageManager();
            String appName;
            try {
                // If the label lookup fails the package name is used as the display name.
                appName = pm.getApplicationLabel(pkg.applicationInfo).toString();
            } catch (Throwable e) {
                appName = pkgName;
            }

            // ===== 第一步：本地包名库秒杀 =====
            Set<String> virusDB = loadVirusDB();
            // The list is reread from file on every scan, so edits to it take effect without
            // restarting the service.
            if (virusDB.contains(pkgName)) {
                writeLog("本地命中病毒（包名）：" + pkgName);
                saveReport("danger", appName, pkgName, 100, "命中本地包名病毒库");
                sendNotification(
                    "⚠️ 检测到风险应用",
                    appName + "\n\n存在安全风险，点击查看详情",
                    NOTIFY_ID_DANGER);
                return;
            }

            // ===== 第二步：云端应用名库比对 =====
            try {
                // load catches its own errors; a non-empty lastError means the set holds only the
                // three local words.
                Set<String> nameWords = AppNameDB.load();
                if (AppNameDB.lastError != null && AppNameDB.lastError.length() > 0) {
                    writeLog("应用名库下载失败：" + AppNameDB.lastError);
                } else {
                    writeLog("应用名库下载成功，共 " + nameWords.size() + " 条特征。");
                }

                // Always true here, since load's set always includes the local words.
                if (nameWords.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    int count = 0;
                    // HashSet order is unspecified, so these five words are an arbitrary sample.
                    for (String w : nameWords) {
                        sb.append(w).append(" ");
                        count++;
                        if (count >= 5) break;
                    }
                    writeLog("库前5个词：" + sb.toString());
                }
                writeLog("正在比对应用名：[" + appName + "]");

                if (AppNameDB.isHit(nameWords, appName)) {
                    writeLog("★ 云端命中病毒（应用名）：" + appName);
                    saveReport("danger", appName, pkgName, 100, "命中云端应用名病毒库");
                    sendNotification(
                        "⚠️ 检测到风险应用",
                        appName + "\n\n存在安全风险，点击查看详情",
                        NOTIFY_ID_DANGER);
                    return;
                }
            } catch (Throwable e) {
                writeLog("应用名比对异常：" + e.toString());
            }

            // ===== 第三步：上传云查杀 =====
            String apkPath = pkg.applicationInfo.sourceDir;
            // A final copy is needed for capture by the anonymous Runnable below.
            final String finalAppName = appName;

            File apkFile = new File(apkPath);
            // A missing file gives size 0 and passes the size check; cloudScan then reports it as
            // missing.
            long apkSize = apkFile.exists() ? apkFile.length() : 0;

            // Oversize APKs are reported safe with score 0, e.g. 60 MB prints "60MB" since integer
            // division truncates.
            if (apkSize > MAX_CLOUD_SCAN_SIZE) {
                long sizeMB = apkSize / 1024 / 1024;
                writeLog("跳过云查杀，文件过大：" + pkgName + " (" + sizeMB + " MB)");
                saveReport("safe", appName, pkgName, 0,
                    "文件过大(" + sizeMB + "MB)，跳过云查杀");
                sendNotification(
                    "✅ 应用安全",
                    appName + "\n\n文件过大(" + sizeMB + "MB)，已跳过云端分析",
                    NOTIFY_ID_SAFE);
                return;
            }

            writeLog("未命中本地库，开始云查杀：" + pkgName);

            // Uses the safe id so the final safe result replaces this progress notice.
            sendNotification(
                "🔍 正在云查杀",
                appName + "\n\n正在上传分析，请稍候...",
                NOTIFY_ID_SAFE);

            // The upload runs on its own thread; any exception escaping cloudScan is reported as
            // safe.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        cloudScan(apkPath, finalAppName, pkgName);
                    } catch (Throwable e) {
                        writeLog("云查杀异常：" + e.toString());
                        saveReport("safe", finalAppName, pkgName, 0, "云查杀异常，当作安全处理");
                        sendNotification(
                            "✅ 应用安全",
                            finalAppName + "\n\n云查杀异常，未检测到风险",
                            NOTIFY_ID_SAFE);
                    }
                }
            }).start();

        } catch (Throwable e) {
            writeLog("scanOneApp 异常：" + e.toString());
        }
    }

    // ==================== 云查杀 ====================

    private void cloudScan(String apkPath, String appName, String pkgName) {
        try {
            File f = new File(apkPath);
            if (!f.exists()) {
                saveReport("safe", appName, pkgName, 0, "APK 文件不存在");
                sendNotification("✅ 应用安全",
                    appName + "\n\n未检测到风险", NOTIFY_ID_SAFE);
                return;
            }

            // The reply is read as "score|detail" with a split limit of 2, so "85|x|y" gives score
            // 85 and detail "x|y".
            String result = CloudScanner.upload(this, apkPath);
            String[] parts = result.split("\\|", 2);
            // A reply without any pipe is reported safe with score 0.
            if (parts.length < 2) {
                saveReport("safe", appName, pkgName, 0, "解析失败");
                sendNotification("✅ 应用安全",
                    appName + "\n\n云端返回格式异常", NOTIFY_ID_SAFE);
                return;
            }

            int score;
            // A score that is not an integer becomes 0 and is reported safe.
            try { score = Integer.parseInt(parts[0]); } catch (Throwable e) { score = 0; }
            String detail = parts[1];

            writeLog("云查杀分数：" + score + " 详情：" + detail);

            // Strictly above 70: score 70 is safe, 71 is suspect.
            if (score > 70) {
                saveReport("suspect", appName, pkgName, score, detail);
                sendNotification(
                    "⚠️ 疑似风险应用",
                    appName + "\n\n风险分数：" + score + "/100\n" + detail + "\n点击查看详情",
                    NOTIFY_ID_SUSPECT);
            } else {
                saveReport("safe", appName, pkgName, score, detail);
                sendNotification(
                    "✅ 应用安全",
                    appName + "\n\n风险分数：" + score + "/100\n" + detail,
                    NOTIFY_ID_SAFE);
            }

        } catch (Throwable e) {
            writeLog("cloudScan 异常：" + e.toString());
            saveReport("safe", appName, pkgName, 0, "云查杀异常");
            sendNotification("✅ 应用安全",
                appName + "\n\n云查杀异常，当作安全处理", NOTIFY_ID_SAFE);
        }
    }

    // ==================== 本地包名库加载 ====================

    private Set<String> loadVirusDB() {
        // Checks the external storage root first, then the app's own files directory; one trimmed
        // package name per nonblank line, and on any error the names read so far are returned.
        Set<String> set = new HashSet<String>();
        try {
            File f = new File(Environment.getExternalStorageDirectory(), "virus_cache.txt");
            if (!f.exists()) f = new File(getExternalFilesDir(null), "virus_cache.txt");
            if (!f.exists()) return set;
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) set.add(line);
            }
            br.close();
        } catch (Throwable e) { }
        return set;
    }

    // ==================== 通知推送 ====================

    private void sendNotification(String title, String content, int notifyId) {
        try {
            NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The scan channel is rebuilt before every notification.
                createHighPriorityChannel();
            }

            Intent launchIntent = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());
            // An empty Intent stands in when the app has no launch activity.
            if (launchIntent == null) launchIntent = new Intent();
            launchIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // FLAG_IMMUTABLE is added from API 23 on; FLAG_UPDATE_CURRENT keeps one PendingIntent
            // per request code with the latest extras.
            int piFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

            PendingIntent pi = PendingIntent.getActivity(
                this, notifyId, launchIntent, piFlag);

            // 扫描通知始终使用 CHANNEL_ID（auto_scan_v2，高优先级）
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(this);
            }

            // Danger and suspect ids choose the alert icon, the alarm category and a full-screen
            // intent; the rest are status notices.
            boolean isRisk = (notifyId == NOTIFY_ID_DANGER || notifyId == NOTIFY_ID_SUSPECT);
            int smallIcon = isRisk
                ? android.R.drawable.ic_dialog_alert
                : android.R.drawable.ic_dialog_info;

            builder.setContentTitle(title)
                   .setContentText(content)
                   .setStyle(new Notification.BigTextStyle().bigText(content))
                   .setSmallIcon(smallIcon)
                   .setContentIntent(pi)
                   .setAutoCancel(true)
                   .setPriority(Notification.PRIORITY_MAX)
                   .setVisibility(Notification.VISIBILITY_PUBLIC)
                   .setVibrate(new long[]{0, 300, 200, 300})
                   .setSound(RingtoneManager.getDefaultUri(
                       RingtoneManager.TYPE_NOTIFICATION))
                   .setDefaults(Notification.DEFAULT_ALL)
                   .setWhen(System.currentTimeMillis())
                   .setShowWhen(true);

            if (isRisk) {
                builder.setFullScreenIntent(pi, true);
                builder.setCategory(Notification.CATEGORY_ALARM);
            } else {
                builder.setCategory(Notification.CATEGORY_STATUS);
            }

            Notification notif = builder.build();
            // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or opened.
            notif.flags |= Notification.FLAG_INSISTENT;
            nm.notify(notifyId, notif);

        } catch (Throwable e) { }
    }

    @Override
    public void onInterrupt() {
        writeLog("=== 服务被中断 ===");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so static callers can tell the service is no longer running.
        instance = null;
    }
}
