/*
 * Keeps a set of app display names built from a fixed list of three local words plus a JSON list
 * downloaded on every call to load. The download is read as plain text and cut apart at brackets,
 * quotes and commas, so each quoted name, spaces included, becomes one entry. Any failure leaves
 * the local words in the set and writes its text to the shared static lastError, which callers
 * read right after load returns. isHit then checks a trimmed name for an exact match against that
 * set.
 */
package com.EvdeDor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * 应用名云端库下载模块
 * 每次扫描时从云端JSON文件下载最新应用名特征
 */
public class AppNameDB {

    // 云端地址
    public static final String APP_NAME_URL =
        "https://scan-data.example/mian1.json";

    // 最后一次错误信息（供外部查看）
    public static String lastError = "";

    /**
     * 实时下载云端应用名库，返回Set集合用于比对
     */
    public static Set<String> load() {
        // The three local words are added before any network work, so every return path, failed or
        // not, yields a set holding at least these entries.
        Set<String> result = new HashSet<String>();
        // Reset on each call, so an empty lastError after load means only this download succeeded.
        lastError = "";

        // 本地兜底词库
        result.add("锁机");
        result.add("大狗叫病毒");
        result.add("敲诈者");

        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(NetHelper.url(APP_NAME_URL));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.connect();

            int code = conn.getResponseCode();
            // Any status other than 200 returns just the local words, with the code kept in
            // lastError.
            if (code != 200) {
                lastError = "HTTP Code: " + code;
                return result;
            }

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with a space, so a line break inside the JSON acts like
                // whitespace between tokens.
                sb.append(line).append(" ");
            }

            // 把JSON内容按括号、引号、逗号拆开，每个应用名（可含空格）整条变成Set库
            String text = sb.toString()
                .replace("[", ",")
                .replace("]", ",")
                .replace("\"", ",");

            // Each comma run with its surrounding whitespace is one separator, e.g. text ",,a
            // b,,,c,,, " splits into "", "a b", "c", and the empty piece is dropped below.
            String[] parts = text.split("\\s*,[\\s,]*");
            for (String w : parts) {
                w = w.trim();
                if (w.length() > 0) result.add(w);
            }

        } catch (Throwable e) {
            // 记录错误，但不影响继续执行
            lastError = e.toString();
        } finally {
            // Each close is guarded on its own so a failure in one still lets the other run.
            try { if (reader != null) reader.close(); } catch (Throwable e2) {}
            try { if (conn != null) conn.disconnect(); } catch (Throwable e2) {}
        }
        return result;
    }

    /**
     * 判断应用名是否命中云端词库
     */
    public static boolean isHit(Set<String> words, String appName) {
        // Match is exact after trimming; a label that only contains a listed word does not hit.
        if (words == null || appName == null) return false;
        appName = appName.trim();
        if (appName.length() == 0) return false;
        return words.contains(appName);
    }
}
