/*
 * Checks the device for root, USB debugging and developer options and packs the findings into one
 * string: the count, then "@@", then one finding per line.
 */
package com.EvdeDor;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备自检：返回 "N@@" 加每行一条问题
 */
public class DeviceScanner {

    private static final String[] SU_PATHS = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su",
        "/system/sbin/su", "/vendor/bin/su", "/su/bin/su"
    };

    public static String checkAll(Context ctx) {
        List<String> found = new ArrayList<String>();

        // Stops at the first su binary found, so root adds at most one line.
        for (String p : SU_PATHS) {
            if (new File(p).exists()) {
                found.add("设备已 Root（" + p + "）");
                break;
            }
        }

        ContentResolver cr = ctx.getContentResolver();
        // A missing setting reads as 0 and so counts as off.
        if (Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, 0) != 0) {
            found.add("USB 调试已开启");
        }
        if (Settings.Global.getInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0) {
            found.add("开发者选项已开启");
        }

        StringBuilder sb = new StringBuilder();
        // Two findings give "2@@A\nB" and none gives just "0@@"; there is never a trailing
        // newline.
        sb.append(found.size()).append("@@");
        for (int i = 0; i < found.size(); i++) {
            if (i > 0) sb.append("\n");
            sb.append(found.get(i));
        }
        return sb.toString();
    }
}
