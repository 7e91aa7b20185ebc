/*
 * Sends one APK file to the cloud scan endpoint as the raw body of an HTTP POST and returns the
 * trimmed reply, which callers split into score and detail at '|'. The address goes through
 * NetHelper.url, and NetHelper.readBody turns any non-200 answer into an IOException.
 */
package com.EvdeDor;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 云查杀：上传 APK，返回 "分数|详情"
 */
public class CloudScanner {

    // 云查杀地址
    public static final String SCAN_URL =
        "https://cloudscan.example/scan";

    public static String upload(Context ctx, String apkPath) throws IOException {
        InputStream in = new FileInputStream(apkPath);
        HttpURLConnection conn = (HttpURLConnection) new URL(NetHelper.url(SCAN_URL)).openConnection();
        try {
            conn.setConnectTimeout(8000);
            // The long read timeout gives the server time to scan the whole upload before it
            // answers.
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/vnd.android.package-archive");
            OutputStream out = conn.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.close();
            return NetHelper.readBody(conn).trim();
        } finally {
            in.close();
            conn.disconnect();
        }
    }
}
