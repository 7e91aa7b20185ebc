/*
 * Walks shared external storage depth-first and collects the absolute path of every file whose
 * name ends in ".apk" in any letter case.
 */
package com.EvdeDor;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 全盘 APK 扫描（需要所有文件访问权限）
 */
public class FileScanner {

    public static List<String> scanAllApk(Context ctx) {
        List<String> result = new ArrayList<String>();
        scanDir(Environment.getExternalStorageDirectory(), result);
        return result;
    }

    private static void scanDir(File dir, List<String> result) {
        File[] files = dir.listFiles();
        if (files == null) return; // 无法读取的目录跳过
        for (File f : files) {
            if (f.isDirectory()) {
                scanDir(f, result);
            } else if (f.getName().toLowerCase().endsWith(".apk")) {
                result.add(f.getAbsolutePath());
            }
        }
    }
}
