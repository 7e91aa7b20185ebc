/*
 * Everything runs in one test method in two phases: first the helper loop, then, only if install
 * is set, the guard check. NUM and the application persist across both phases, and all output goes
 * to standard output.
 */
package com.EvdeDor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.accessibility.AccessibilityEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

/**
 * The start: plays the hosts' part under Robolectric. As the iApp engine, it calls the Yu3Java
 * helpers named in -Dhelpers (comma list) with NUM filled from -Dnum.KEY=VALUE and prints NUM after
 * each call; as Android, it starts the services a helper asked for and, with
 * -Dinstall=PKG,LABEL,APK_PATH, installs that package and lets AutoGuardService check it.
 * Run: mvn test -Dtest=SecurityStart -Dhelpers=... (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, Object> num = new HashMap<String, Object>();
        // Each num.KEY property becomes the NUM entry KEY once its four-character prefix is
        // removed, so -Dnum.pkgName=com.a sets pkgName to "com.a". The values stay strings.
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("num.")) num.put(key.substring(4), System.getProperty(key));
        }
        Object yThis = new Object();
        String helpers = System.getProperty("helpers", "");
        // Names are split on commas and trimmed, and empty entries are skipped, including the one
        // an unset property produces.
        for (String name : helpers.split(",")) {
            if (name.trim().isEmpty()) continue;
            androidx.Yu3Java.class.getMethod(name.trim(), Activity.class, Context.class, Object.class,
                    HashMap.class, HashMap.class, HashMap.class)
                .invoke(null, activity, app, yThis, new HashMap<String, Object>(), new HashMap<String, Object>(), num);
            // A TreeMap sorts the keys, and escaping newlines keeps each dump on one line.
            System.out.println("== " + name.trim() + " -> NUM " + new TreeMap<String, Object>(num).toString().replace("\n", "\\n"));
            Intent started;
            // Both queues are drained after every helper, so each start is printed under the
            // helper that made it.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("   startActivity: " + started.toUri(0));
            }
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("   startService: " + started);
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                // Robolectric does not run started services itself, so each one is built, created
                // and given one start command here.
                Service service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
                ShadowService shadow = shadowOf(service);
                Notification n = shadow.getLastForegroundNotification();
                // A service counts as in the foreground only if it posted a notification and did
                // not stop being in the foreground.
                System.out.println("   " + type.getSimpleName() + " in foreground: " + (n != null && !shadow.isForegroundStopped())
                    + (n == null ? "" : ", notification on " + n.getChannelId() + ": " + text(n)));
            }
        }

        String install = System.getProperty("install");
        if (install == null) return;
        // A limit of 3 keeps any commas in the APK path inside the third part.
        String[] parts = install.split(",", 3);
        AutoGuardService guard = Robolectric.setupService(AutoGuardService.class);
        guard.onServiceConnected();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = parts[0];
        // The install time is set to now so the package counts as freshly installed.
        pkg.firstInstallTime = pkg.lastUpdateTime = System.currentTimeMillis();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = parts[0];
        pkg.applicationInfo.nonLocalizedLabel = parts[1];
        pkg.applicationInfo.sourceDir = new File(parts[2]).getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(pkg);
        guard.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));

        File dir = app.getExternalFilesDir(null);
        File report = new File(dir, "scan_report.txt");
        // Waits at most 300 times every 100 ms, 30 seconds in all, for the scan thread to write
        // the report; the report is printed even if it is still empty.
        for (int i = 0; i < 300 && report.length() == 0; i++) Thread.sleep(100);
        print(report);
        print(new File(dir, "auto_log.txt"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification on " + n.getChannelId() + ": " + text(n));
        }
    }

    private static String text(Notification n) {
        // A missing title or text prints as "null", and newlines in the text become spaces so each
        // notification stays on one line.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
            + String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).replace("\n", " ");
    }

    private static void print(File f) throws Exception {
        System.out.println("== " + f.getName());
        // A missing file prints only its heading.
        if (f.exists()) System.out.print(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }
}
