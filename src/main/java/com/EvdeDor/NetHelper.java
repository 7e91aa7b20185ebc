/*
 * Holds the HTTP plumbing the scanners share. url moves an address onto the server named by the
 * security.server property, downloadText fetches text by GET, and readBody checks for status 200
 * and then reads any connection's reply as UTF-8.
 */
package com.EvdeDor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络工具：下载文本，并按服务器设置改写云端地址
 */
public class NetHelper {

    // 服务器设置（如 -Dsecurity.server=http://127.0.0.1:8080），替换地址的协议与主机；未设置时地址不变
    public static final String SERVER_SETTING = "security.server";

    public static String url(String address) {
        String server = System.getProperty(SERVER_SETTING);
        if (server == null || server.length() == 0) return address;
        int path = address.indexOf('/', address.indexOf("://") + 3);
        return server + (path < 0 ? "" : address.substring(path));
    }

    /**
     * GET 下载文本（UTF-8），非 200 或网络异常时抛出
     */
    public static String downloadText(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url(address)).openConnection();
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            return readBody(conn);
        } finally {
            conn.disconnect();
        }
    }

    static String readBody(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // Callers see the status in the message, e.g. "HTTP Code: 404".
        if (code != 200) throw new IOException("HTTP Code: " + code);
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
