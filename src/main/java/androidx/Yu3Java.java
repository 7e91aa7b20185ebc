/*
 * Static helpers called from a script layer, each taking an activity, the application context, a
 * script object and three maps, and reporting results by writing keys into NUM, which carries
 * state from one call to the next. They cover a CPU, memory, SHA-256 and disk benchmark,
 * installed-app and APK lookups, name-database matching, scan-report file handling, settings
 * shortcuts, notification channels and elapsed-time helpers. Benchmarks store raw counts as
 * decimal strings that computeScores later parses, so each bench must run before scoring. Most
 * helpers catch Throwable and write a fallback value instead of propagating, and yu and syso reach
 * a runtime class by reflection.
 */
package androidx;

import java.lang.reflect.Method;

public class Yu3Java {
    /**
     * 通过反射调用 iapp 的 callYu
     */
    public static int yu(Object y_this, String yu_call0) {
        // Looks up com.iapp.app.iapp on every call and invokes its callYu(Object, String) with a
        // null receiver, so the target must be static. Any failure is printed and becomes -1: a
        // missing class or method, an exception inside callYu, or a non-Integer result failing the
        // cast. A null result also maps to -1, so a real -1 cannot be told apart from an error.
        try {
            Class<?> iappClass = Class.forName("com.iapp.app.iapp");
            Method callYu = iappClass.getMethod("callYu", Object.class, String.class);
            Object result = callYu.invoke(null, y_this, yu_call0);
            return (result != null) ? (Integer) result : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 通过反射调用 iapp 的 callYu_syso 输出
     */
    public static void syso(Object y_this, Object s) {
        // Uses the same reflective lookup for callYu_syso(Object, Object). The return value is
        // dropped and errors are only printed, so a failed output is invisible to the caller.
        try {
            Class<?> iappClass = Class.forName("com.iapp.app.iapp");
            Method callYu_syso = iappClass.getMethod("callYu_syso", Object.class, Object.class);
            callYu_syso.invoke(null, y_this, s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 加载应用名数据库（一行一个应用名）
    public static void loadNameDb(android.app.Activity ctx, android.content.Context app, Object y_this,
            java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {

        try {
            // Joins each loaded name with a trailing newline, in the set's iteration order, so
            // {"A","B"} becomes "A\nB\n" with nameDBCount 2. The checkNameHit helpers split this
            // text back into a set. Any failure, including a null set, leaves empty text and a
            // count of 0.
            java.util.Set<String> nameSet = com.EvdeDor.AppNameDB.load();
            StringBuilder sb = new StringBuilder();
            for (String n : nameSet) {
                sb.append(n).append("\n");
            }
            NUM.put("nameDB", sb.toString());
            NUM.put("nameDBCount", nameSet.size());
        } catch (Throwable e) {
            NUM.put("nameDB", "");
            NUM.put("nameDBCount", 0);
        }
    }

    // 获取 apkPath2 文件大小（存为 long）
    public static void readApkFileSize(android.app.Activity ctx, android.content.Context app, Object y_this,
            java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {

        // Size defaults to 0. A null apkPath2 makes the File constructor throw, and an empty or
        // missing path fails exists(); both leave 0. The length is stored as a boxed Long, unlike
        // the string-valued benchmark keys.
        long size = 0;
        try {
            java.io.File f = new java.io.File((String) NUM.get("apkPath2"));
            if (f.exists()) size = f.length();
        } catch (Throwable e) {
            size = 0;
        }

        NUM.put("fileSize", size);
    }

    // 计算总分
    public static void computeScores(android.app.Activity ctx, android.content.Context app, Object y_this,
            java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {

        // Reads the raw results written by benchIntOps, benchFloatOps, benchMultiThread,
        // benchMemory, benchSha256 and benchIo. Because it calls toString first, either strings or
        // boxed numbers are accepted. A missing key throws NullPointerException and a non-numeric
        // value throws NumberFormatException, and neither is caught here.
        final double r_ops_int = Double.parseDouble(NUM.get("r_ops_int").toString());
        final double r_ops_fp  = Double.parseDouble(NUM.get("r_ops_fp").toString());
        final double r_ops_mt  = Double.parseDouble(NUM.get("r_ops_mt").toString());
        final double r_mem     = Double.parseDouble(NUM.get("r_mem_bytes").toString());
        final double r_sha     = Double.parseDouble(NUM.get("r_sha_bytes").toString());
        final double r_io_wms  = Double.parseDouble(NUM.get("r_io_wms").toString());
        final double r_io_rms  = Double.parseDouble(NUM.get("r_io_rms").toString());
        // The core count comes from benchMultiThread and only appears in the text report; it adds
        // nothing to the score.
        final int cores = Integer.parseInt(NUM.get("r_cores").toString());

        // 标准化打分
        int score_int = (int) Math.min(20000, r_ops_int * 20000 / 500_000_000.0);
        // Like score_int above, each of these scores grows linearly with its raw count, and the
        // count equal to the divisor earns the full weight. For example, r_ops_int 250,000,000
        // gives 250e6 × 20000 / 500e6 = 10000, and an r_ops_mt of 3e9 hits the 25000 cap. Raw
        // counts are per 500 ms round, not per second.
        int score_fp  = (int) Math.min(15000, r_ops_fp * 15000 / 80_000_000.0);
        int score_mt  = (int) Math.min(25000, r_ops_mt * 25000 / 2_000_000_000.0);
        int score_mem = (int) Math.min(15000, r_mem * 15000 / 1_200_000_000.0);
        int score_sha = (int) Math.min(15000, r_sha * 15000 / 500_000_000.0);

        // Disk scores fall as elapsed milliseconds rise. A 40 ms write gives 100000 / 40 = 2500
        // and a 25 ms read gives 50000 / 25 = 2000, each capped at 5000. The > 0 guards stop the
        // -1 from a failed benchIo from adding a large negative score. They also stop 0 from
        // producing Infinity, which Math.min would turn into the full 5000.
        int score_io = 0;
        if (r_io_wms > 0) score_io += (int) Math.min(5000, 100_000 / r_io_wms);
        if (r_io_rms > 0) score_io += (int) Math.min(5000, 50_000 / r_io_rms);

        // The caps add up to 20000 + 15000 + 25000 + 15000 + 15000 + 10000 = 100000, so the upper
        // clamp equals the largest reachable sum. The lower clamp only matters if a raw count was
        // negative.
        int total = score_int + score_fp + score_mt + score_mem + score_sha + score_io;
        if (total > 100000) total = 100000;
        if (total < 0) total = 0;

        // Tiers are tested from the top down by their lower bound. For example, 72000 fails the
        // 90000 and 80000 tests and lands in the 65000 tier; anything under 30000 falls through to
        // the last label.
        String level;
        if (total >= 90000) level = "顶级旗舰";
        else if (total >= 80000) level = "旗舰级";
        else if (total >= 65000) level = "中高端";
        else if (total >= 50000) level = "中端";
        else if (total >= 30000) level = "中低端";
        else level = "入门级";

        // out_score7 holds the total, a space, the unit character, a newline and the tier label,
        // e.g. "72000 分\n" followed by the label.
        NUM.put("out_score7", total + " 分\n" + level);

        // out_score8 is the multiline breakdown of the capped component scores plus the core
        // count. The components add up to the total shown in out_score7 unless a clamp above
        // changed it.
        NUM.put("out_score8",
                "【跑分结果】\n\n" +
                "CPU 单线程整数：" + score_int + " 分\n" +
                "CPU 单线程浮点：" + score_fp  + " 分\n" +
                "CPU 多线程运算：" + score_mt  + " 分\n" +
                "内存读写带宽：" + score_mem + " 分\n" +
                "SHA-256 加密：" + score_sha + " 分\n" +
                "磁盘 IO 速度：" + score_io  + " 分\n" +
                "\n———————————\n" +
                "CPU 核心数：" + cores + " 核\n");
    }

    /**
     * Measures sequential write-then-read throughput over a 4 MiB buffer of 4,194,304 bytes. Each
     * of three rounds runs full passes until 500 ms have elapsed and counts 2 × N = 8,388,608
     * bytes per pass. The deadline is checked only between passes, so the last pass can run past
     * it. The best round's byte count is stored in r_mem_bytes as a decimal string.
     */
    public static void benchMemory(android.app.Activity ctx, android.content.Context app, Object y_this,
            java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {

        final int N = 4 * 1024 * 1024;               // 4MB 大块
        byte[] buf = new byte[N];
        long bestBytes = 0;
        long bestSum = 0;

        for (int r = 0; r < 3; r++) {
            long endAt = System.currentTimeMillis() + 500;
            long bytes = 0;
            long sum = 0;
            while (System.currentTimeMillis() < endAt) {
                // 顺序写
                for (int i = 0; i < N; i++) buf[i] = (byte)(i * 31);
                // 顺序读
                sum = 0;
                for (int i = 0; i < N; i++) sum += (buf[i] & 0xff);
                bytes += (long) N * 2; // 读+写
            }
            // The buffer contents depend only on the index, so every pass yields the same read
            // checksum. r_mem_sum is therefore the same for any round that completed a pass.
            if (bytes > bestBytes) { bestBytes = bytes; bestSum = sum; }
        }
        NUM.put("r_mem_bytes", String.valueOf(bestBytes));
        NUM.put("r_mem_sum", String.valueOf(bestSum));
    }

    // 列出所有 APK 文件（一行一个）
    public static void listAllApks(android.app.Activity ctx, android.content.Context app, Object y_this,
            java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {

        try {
            // Each path from scanAllApk gets a trailing newline. Any failure, including a null
            // list, stores "".
            java.util.List<String> apks = com.EvdeDor.FileScanner.scanAllApk(app);
            StringBuilder sb = new StringBuilder();
            for (String s : apks) sb.append(s).append("\n");
            NUM.put("apkList", sb.toString());
        } catch (Throwable e) {
            NUM.put("apkList", "");
        }
    }

    /**
     * Requires cScore to be stored as a String. "85" gives 85, while "85.5", blank text, a missing
     * key or a non-String value (the cast fails) all give 0.
     */
    public static void parseCScore(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			NUM.put("cScoreInt", Integer.parseInt((String) NUM.get("cScore")));
		} catch (Throwable e) {
			NUM.put("cScoreInt", 0);
		}
	}

    /**
     * Performs the same conversion as parseCScore into cScoreInt, with the same 0 fallback.
     */
    public static void parseCScoreRetry(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try { NUM.put("cScoreInt", Integer.parseInt((String) NUM.get("cScore"))); }
		catch (Throwable e) { NUM.put("cScoreInt", 0); }
	}

    /**
     * Opens the system app-details screen for the package named in curPkg. FLAG_ACTIVITY_NEW_TASK
     * is needed because the start comes from the application Context, not an Activity. A null
     * curPkg builds the URI "package:null". Failures, such as no activity handling the intent, are
     * swallowed and no NUM flag is set.
     */
    public static void openCurPkgDetails(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			String pkg = (String) NUM.get("curPkg");
			android.content.Intent i = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.setData(android.net.Uri.parse("package:" + pkg));
			i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(i);
		} catch (Throwable t) {}
	}

    /**
     * Opens the same details screen for this app's own package name, so it needs no NUM input.
     */
    public static void openOwnAppDetails(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			String pkg = app.getPackageName();
			android.content.Intent i = new android.content.Intent(
					android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.setData(android.net.Uri.parse("package:" + pkg));
			i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(i);
		} catch (Throwable t) {}
	}

    /**
     * Opens the details screen for the package named in rPkgName; errors are swallowed.
     */
    public static void openRemotePkgDetails(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			String pkg = (String) NUM.get("rPkgName");
			android.content.Intent i = new android.content.Intent(
					android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.setData(android.net.Uri.parse("package:" + pkg));
			i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(i);
		} catch (Throwable t) {}
	}

    // ========== 解析应用信息（appName2, apkPath2） ==========
	public static void resolveAppInfo2(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		// Looks up an installed package by pkgName with no extra flags. On success, appName2 gets
		// its user-visible label and apkPath2 its base APK path (sourceDir). If the package is not
		// installed or pkgName is null, appName2 falls back to the raw name and apkPath2 to "",
		// which readApkFileSize then reports as size 0.
		try {
			String pkgName = (String) NUM.get("pkgName");
			android.content.pm.PackageManager pm = app.getPackageManager();
			android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
			NUM.put("appName2", pm.getApplicationLabel(ai).toString());
			NUM.put("apkPath2", ai.sourceDir);
		} catch (Throwable e) {
			NUM.put("appName2", (String) NUM.get("pkgName"));
			NUM.put("apkPath2", "");
		}
	}

    // ===== 读取报告 =====
	public static void readScanReport(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		// Reads scan_report.txt from the app-specific external files directory. reportExists is
		// written before reading; if reading then fails, the catch resets it to false and report
		// to "".
		try {
			java.io.File dir = app.getExternalFilesDir(null);
			java.io.File tf = new java.io.File(dir, "scan_report.txt");
			NUM.put("reportExists", tf.exists());
			if (tf.exists()) {
				java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(tf), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String ln;
				while ((ln = br.readLine()) != null) sb.append(ln).append(" ");
				br.close();
				// Lines are joined with single spaces and trimmed, so "a\nb\n" becomes "a b"; the
				// report's line breaks are not kept.
				NUM.put("report", sb.toString().trim());
			} else {
				NUM.put("report", "");
			}
		} catch (Throwable e) {
			NUM.put("report", "");
			NUM.put("reportExists", false);
		}
	}

    /**
     * Opens the same details screen for the rPkgName package, swallowing errors.
     */
    public static void openRemotePkgDetailsB(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			String pkg = (String) NUM.get("rPkgName");
			android.content.Intent i = new android.content.Intent(
					android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.setData(android.net.Uri.parse("package:" + pkg));
			i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(i);
		} catch (Throwable t) {}
	}

    /**
     * Also opens the rPkgName details screen, with the same swallowed-error behaviour.
     */
    public static void openRemotePkgDetailsC(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			String pkg = (String) NUM.get("rPkgName");
			android.content.Intent i = new android.content.Intent(
					android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.setData(android.net.Uri.parse("package:" + pkg));
			i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(i);
		} catch (Throwable t) {}
	}

    // ===== 打开所有文件访问权限设置页 =====
	public static void openAllFilesSettings(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		// Opens this app's page for the all-files access grant, an action that exists from API 30.
		// If nothing handles the action, startActivity throws and the error is swallowed.
		// checkAllFileAccess reports whether the user granted it.
		try {
			android.content.Intent i = new android.content.Intent(
					android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
			i.setData(android.net.Uri.parse("package:" + app.getPackageName()));
			i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(i);
		} catch (Throwable e) {}
	}

    /**
     * Opens the details screen for curPkg, the same as openCurPkgDetails.
     */
    public static void openCurPkgDetailsB(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			String pkg = (String) NUM.get("curPkg");
			android.content.Intent i = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.setData(android.net.Uri.parse("package:" + pkg));
			i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(i);
		} catch (Throwable t) {}
	}

    // ====== 打开应用详情 ======
	public static void openPkgDetails(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		// Opens the details screen for the package in the pkg key.
		try {
			String pkg = (String) NUM.get("pkg");
			android.content.Intent i = new android.content.Intent(
					android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.setData(android.net.Uri.parse("package:" + pkg));
			i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(i);
		} catch (Throwable t) {
		}
	}

    // ===== 删除扫描报告 =====
	public static void deleteScanReport(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		// Deletes the file that readScanReport reads. The delete result is ignored, so if the
		// delete fails, a later readScanReport still finds the file.
		try {
			java.io.File dir = app.getExternalFilesDir(null);
			java.io.File tf = new java.io.File(dir, "scan_report.txt");
			if (tf.exists()) tf.delete();
		} catch (Throwable e) {}
	}

    // ===== 磁盘IO（写入/读取耗时，毫秒） =====
	public static void benchIo(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		// Both times start at -1, so a failure before a timing completes stores "-1", which
		// computeScores scores as 0.
		long writeMs = -1, readMs = -1;
		java.io.FileOutputStream fos = null;
		try {
			// The test file lives in the cache directory and is removed only at the end of a
			// successful run; an exception skips the delete.
			java.io.File tmp = new java.io.File(app.getCacheDir(), "bench_io.bin");
			byte[] buf = new byte[1024 * 1024]; // 1MB
			for (int i = 0; i < buf.length; i++) buf[i] = (byte)(i);
			long t0 = System.currentTimeMillis();
			fos = new java.io.FileOutputStream(tmp);
			java.io.BufferedOutputStream bos = new java.io.BufferedOutputStream(fos, 1024 * 1024);
			// Writes the same 1 MiB buffer 32 times, so each timing covers 32 MiB. The write time
			// includes opening the file and the final flush and close.
			for (int i = 0; i < 32; i++) bos.write(buf); 
			bos.flush(); bos.close();
			writeMs = System.currentTimeMillis() - t0;
			// A sub-millisecond run would measure 0 and be skipped by computeScores' > 0 guard.
			// Clamping to 1 makes it score the 5000 cap instead.
			if (writeMs < 1) writeMs = 1;

			long t1 = System.currentTimeMillis();
			java.io.FileInputStream fis = new java.io.FileInputStream(tmp);
			java.io.BufferedInputStream bis = new java.io.BufferedInputStream(fis, 1024 * 1024);
			byte[] rb = new byte[1024 * 1024];
			// Reads until read returns -1 at end of file. The data is discarded; only the elapsed
			// time is used.
			while (bis.read(rb) > 0) {}
			bis.close();
			readMs = System.currentTimeMillis() - t1;
			if (readMs < 1) readMs = 1;

			tmp.delete();
		} catch (Throwable e) {
			// Only the output stream is closed here. Timings already taken are kept, so a good
			// write with a failed read stores a real writeMs and a readMs of -1.
			try { if (fos != null) fos.close(); } catch (Throwable e2) {}
		}
		// Both times are stored as decimal strings, e.g. "40" and "25".
		NUM.put("r_io_wms", String.valueOf(writeMs));
		NUM.put("r_io_rms", String.valueOf(readMs));
	}

    // ===== 删除扫描报告 =====
	public static void deleteScanReportB(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		// Deletes the same scan_report.txt as deleteScanReport, ignoring any failure.
		try {
			java.io.File dir = app.getExternalFilesDir(null);
			java.io.File tf = new java.io.File(dir, "scan_report.txt");
			if (tf.exists()) tf.delete();
		} catch (Throwable e) {}
	}

    // ===== 读取 apkPath2 文件大小 =====
	public static void readApkFileSizeB(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		// Behaves like readApkFileSize: a boxed Long from apkPath2, and 0 on a missing path or any
		// failure.
		long size = 0;
		try {
			java.io.File f = new java.io.File((String) NUM.get("apkPath2"));
			if (f.exists()) size = f.length();
		} catch (Throwable e) { size = 0; }
		NUM.put("fileSize", size);
	}

    // ===== 计算用时 =====
	public static void computeUsedTime(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		// startTs and nowTs must be decimal strings. The difference is divided by 1000 with
		// truncation, so millisecond stamps 125,999 apart give "125". A missing, non-String or
		// non-numeric value gives "0", and a nowTs earlier than startTs gives a negative result.
		try {
			long t0 = Long.parseLong((String) NUM.get("startTs"));
			long t1 = Long.parseLong((String) NUM.get("nowTs"));
			NUM.put("usedTime", String.valueOf((t1 - t0) / 1000L));
		} catch (Throwable e) {
			NUM.put("usedTime", "0");
		}
	}

    public static void openCurPkgDetailsC(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		// Opens the details screen for curPkg, the same as openCurPkgDetails.
		try {
			String pkg = (String) NUM.get("curPkg");
			android.content.Intent i = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.setData(android.net.Uri.parse("package:" + pkg));
			i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(i);
		} catch (Throwable t) {}
	}

    // ===== 上传 APK 进行云端查询 =====
	public static void uploadToCloud(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		// Passes the APK path in apkPath2 to CloudScanner.upload and stores the reply in cloudRes
		// as returned. If the call throws, cloudRes becomes "-1|" followed by the exception's
		// toString, meaning its class name and message.
		try {
			String cloudRes = com.EvdeDor.CloudScanner.upload(app, (String) NUM.get("apkPath2"));
			NUM.put("cloudRes", cloudRes);
		} catch (Throwable e) {
			NUM.put("cloudRes", "-1|" + e.toString());
		}
	}

    /**
     * Builds the same nameDB text and nameDBCount as loadNameDb, with the same empty and 0
     * fallback.
     */
    public static void loadNameDbB(android.app.Activity ctx, android.content.Context app, Object y_this,
            java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
        try {
            java.util.Set<String> nameSet = com.EvdeDor.AppNameDB.load();
            StringBuilder sb = new StringBuilder();
            for (String n : nameSet) sb.append(n).append("\n");
            NUM.put("nameDB", sb.toString());
            NUM.put("nameDBCount", nameSet.size());
        } catch (Throwable e) {
            NUM.put("nameDB", "");
            NUM.put("nameDBCount", 0);
        }
    }

    public static void openCurPkgDetailsD(android.app.Activity ctx, android.content.Context app, Object y_this,
            java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
        // Opens the details screen for curPkg, swallowing errors.
        try {
            String pkg = (String) NUM.get("curPkg");
            android.content.Intent i = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(android.net.Uri.parse("package:" + pkg));
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(i);
        } catch (Throwable t) {}
    }

    // ===== 启动 RemoteNotifyService =====
	public static void startRemoteNotifyService(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		// Starts the service by explicit class name inside this app's package. From API 26 it uses
		// startForegroundService, which expects the service to call startForeground shortly after
		// it starts. remoteStartOK only records whether the start call threw. remoteStartErr is
		// written only on failure, so an earlier error string stays in place after a later
		// success.
		try {
			android.content.Intent i = new android.content.Intent();
			i.setClassName(app.getPackageName(), "com.EvdeDor.RemoteNotifyService");
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				app.startForegroundService(i);
			} else {
				app.startService(i);
			}
			NUM.put("remoteStartOK", true);
		} catch (Throwable e) {
			NUM.put("remoteStartOK", false);
			NUM.put("remoteStartErr", e.toString());
		}
	}

    /**
     * Uploads the APK at apkPath2 like uploadToCloud, with the same "-1|" failure text.
     */
    public static void uploadToCloudB(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			String cloudRes = com.EvdeDor.CloudScanner.upload(app, (String) NUM.get("apkPath2"));
			NUM.put("cloudRes", cloudRes);
		} catch (Throwable e) {
			NUM.put("cloudRes", "-1|" + e.toString());
		}
	}

    /**
     * Computes usedTime in truncated seconds from startTs and nowTs, or "0" on failure, like
     * computeUsedTime.
     */
    public static void computeUsedTimeB(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			long t0 = Long.parseLong((String) NUM.get("startTs"));
			long t1 = Long.parseLong((String) NUM.get("nowTs"));
			NUM.put("usedTime", String.valueOf((t1 - t0) / 1000L));
		} catch (Throwable e) {
			NUM.put("usedTime", "0");
		}
	}

    // ===== 用 apkName 匹配应用名数据库 =====
    public static void checkNameHitApk(android.app.Activity ctx, android.content.Context app, Object y_this,
            java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
        // Rebuilds a set from the nameDB text: each line is trimmed and blank lines are dropped,
        // so "A\n B \n\n" gives {"A", "B"}. The set and apkName, which parseApkInfo writes, go to
        // AppNameDB.isHit, and the result is stored under nameHit2, separate from nameHit. A
        // missing nameDB throws at split and yields false.
        try {
            java.util.Set<String> set = new java.util.HashSet<>();
            String[] parts = ((String) NUM.get("nameDB")).split("\n");
            for (int i = 0; i < parts.length; i++) {
                String s = parts[i].trim();
                if (s.length() > 0) set.add(s);
            }
            boolean hit = com.EvdeDor.AppNameDB.isHit(set, (String) NUM.get("apkName"));
            NUM.put("nameHit2", hit);
        } catch (Throwable e) {
            NUM.put("nameHit2", false);
        }
    }

    // ===== CPU 多线程整数运算 =====
public static void benchMultiThread(android.app.Activity ctx, android.content.Context app, Object y_this,
        java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {

    // Starts one worker per available processor. Each runs the same integer mix for 500 ms on its
    // own clock and writes only to its own array slot. Three rounds run, and the best total goes
    // to r_ops_mt. For example, 8 workers at 100,000,000 operations each give 800,000,000, which
    // computeScores scales to 800e6 × 25000 / 2e9 = 10000.
    final int cores = Runtime.getRuntime().availableProcessors();
    long bestOps = 0;
    for (int r = 0; r < 3; r++) {
        final long[] opsArr = new long[cores];
        final long[] accArr = new long[cores];
        final Thread[] workers = new Thread[cores];
        for (int i = 0; i < cores; i++) {
            final int idx = i;
            (workers[i] = new Thread(){
                @Override
                public void run(){
                    // Seeding acc with idx + 1 gives each worker a different chain of values.
                    long acc = idx + 1;
                    long endAt = System.currentTimeMillis() + 500;
                    long ops = 0;
                    while (System.currentTimeMillis() < endAt) {
                        for (int k = 0; k < 100000; k++) {
                            long x = acc * 31 + k;
                            long v = x ^ (x >>> 7);
                            acc = v + (v << 3);
                        }
                        // Operations are counted in blocks of 100,000, and the deadline is only
                        // checked between blocks.
                        ops += 100000;
                    }
                    opsArr[idx] = ops; accArr[idx] = acc;
                }
            }).start();
        }
        // 阻塞等待: every worker is joined, so a late worker's slot is written and visible before
        // it is summed.
        for (int i = 0; i < cores; i++) { try { workers[i].join(); } catch (Throwable e) {} }
        long sumOps = 0, accAll = 0;
        for (int i = 0; i < cores; i++) { sumOps += opsArr[i]; accAll += accArr[i]; }
        if (sumOps > bestOps) bestOps = sumOps;
        // r_acc_mt is rewritten each round, so it holds the last round's combined accumulator, not
        // the best round's.
        NUM.put("r_acc_mt", String.valueOf(accAll));
    }
    NUM.put("r_ops_mt", String.valueOf(bestOps));
    // r_cores is the processor count that computeScores prints in its report.
    NUM.put("r_cores", String.valueOf(cores));
}

    // ==== 设备自检 ====
    public static void checkDevice(android.app.Activity ctx,android.content.Context app,Object y_this,
    java.util.HashMap<String,Object> vars2,java.util.HashMap<String,Object> STR,java.util.HashMap<String,Object> NUM){
    try{
        // Stores the result of DeviceScanner.checkAll as deviceResult; if it throws, the string
        // "0@@" is stored instead.
        NUM.put("deviceResult",com.EvdeDor.DeviceScanner.checkAll(app));
    }catch(Throwable e){
        NUM.put("deviceResult","0@@");
    }}

    public static void readApkFileSizeC(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		long size = 0;
		try {
			// Unlike the other two size readers, this one reads apkPath, the archive path
			// parseApkInfo uses, not apkPath2.
			java.io.File f = new java.io.File((String) NUM.get("apkPath"));
			if (f.exists()) size = f.length();
		} catch (Throwable e) { size = 0; }
		NUM.put("fileSize", size);
	}

    public static void computeUsedTimeC(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		// Computes usedTime from startTs and nowTs in truncated seconds, or "0" on failure.
		try {
			long t0 = Long.parseLong((String) NUM.get("startTs"));
			long t1 = Long.parseLong((String) NUM.get("nowTs"));
			NUM.put("usedTime", String.valueOf((t1 - t0) / 1000L));
		} catch (Throwable e) {
			NUM.put("usedTime", "0");
		}
	}

	public static void openPkgDetailsB(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			// Opens the details screen for the package in pkg, the same as openPkgDetails.
			String pkg = (String) NUM.get("pkg");
			android.content.Intent i = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.setData(android.net.Uri.parse("package:" + pkg));
			i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(i);
		} catch (Throwable t) {}
	}

    public static void computeUsedTimeD(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			// Computes usedTime from startTs and nowTs in truncated seconds, or "0" on failure.
			long t0 = Long.parseLong((String) NUM.get("startTs"));
			long t1 = Long.parseLong((String) NUM.get("nowTs"));
			NUM.put("usedTime", String.valueOf((t1 - t0) / 1000L));
		} catch (Throwable e) {
			NUM.put("usedTime", "0");
		}
	}

	public static void checkAutoGuardOn(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		// Answers isOn in two steps. A non-null static instance returns true at once. A null
		// instance, or a failure reading it such as the class not loading, falls through to the
		// settings check instead of concluding the service is off.
		try {
			// 静态句柄判断（最快）
			if (com.EvdeDor.AutoGuardService.instance != null) {
				NUM.put("isOn", true); return;
			}
		} catch (Throwable e) {
			// 句柄不可读时改用系统设置判断
		}
		try {
			// 系统设置判断（兜底）
			String me = app.getPackageName() + "/com.EvdeDor.AutoGuardService";
			String set = android.provider.Settings.Secure.getString(
				app.getContentResolver(),
				android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
			);
			NUM.put("isOn", set != null && set.contains(me));
		} catch (Throwable e) {
			NUM.put("isOn", false);
		}
	}


    // 解析 pkgName 对应的应用名与 apkPath2
	public static void resolveAppInfo(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			// Performs the same lookup as resolveAppInfo2, but the label goes to appName, which
			// checkNameHit reads; both methods write apkPath2.
			String pkgName = (String) NUM.get("pkgName");
			android.content.pm.PackageManager pm = app.getPackageManager();
			android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
			NUM.put("appName", pm.getApplicationLabel(ai).toString());
			NUM.put("apkPath2", ai.sourceDir);
		} catch (Throwable e) {
			NUM.put("appName", (String) NUM.get("pkgName"));
			NUM.put("apkPath2", "");
		}
	}

    // ===== 检查所有文件访问权限 =====
	public static void checkAllFileAccess(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
				NUM.put("hasAllFile", true); // 低版本直接当作已授权
			} else {
				// From API 30, reports whether this app currently holds the all-files access
				// grant.
				NUM.put("hasAllFile", android.os.Environment.isExternalStorageManager());
			}
		} catch (Throwable e) {
			NUM.put("hasAllFile", false);
		}
	}

    // ===== 自动扫描通知通道 =====
	public static void createAutoScanChannel(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			// Notification channels exist only from API 26, so older versions do nothing. Creating
			// a channel whose id already exists is allowed, so this can run on every start.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				android.app.NotificationManager nm = (android.app.NotificationManager)
						app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
				android.app.NotificationChannel ch = new android.app.NotificationChannel(
						"auto_scan", "自动扫描", android.app.NotificationManager.IMPORTANCE_HIGH);
				ch.setDescription("新装应用自动扫描结果");
				nm.createNotificationChannel(ch);
			}
		} catch (Throwable e) {}
	}

    public static void readScanReportB(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		// Reads the report the same way as readScanReport: space-joined and trimmed, with false
		// and "" on failure.
		try {
			java.io.File dir = app.getExternalFilesDir(null);
			java.io.File tf = new java.io.File(dir, "scan_report.txt");
			NUM.put("reportExists", tf.exists());
			if (tf.exists()) {
				java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(tf), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String ln;
				while ((ln = br.readLine()) != null) sb.append(ln).append(" ");
				br.close();
				NUM.put("report", sb.toString().trim());
			} else {
				NUM.put("report", "");
			}
		} catch (Throwable e) {
			NUM.put("report", "");
			NUM.put("reportExists", false);
		}
	}

    public static void openAccessibilitySettings(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			// Opens the general accessibility list with no package data. The user enables the
			// service there, and checkAutoGuardOn's settings check then sees it.
			android.content.Intent i = new android.content.Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
			i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(i);
		} catch (Throwable t) {}
	}

    public static void checkNameHit(android.app.Activity ctx, android.content.Context app, Object y_this,
        java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {

    try {
        // Rebuilds the name set the same way as checkNameHitApk, but matches appName, which
        // resolveAppInfo writes, and stores the result in nameHit. A null nameDB throws at split
        // and gives false.
        String appName = (String) NUM.get("appName");
        String dbText = (String) NUM.get("nameDB");

        java.util.Set<String> set = new java.util.HashSet<String>();
        String[] parts = dbText.split("\n");
        for (int i = 0; i < parts.length; i++) {
            String s = parts[i].trim();
            if (s.length() > 0) set.add(s);
        }

        boolean hit = com.EvdeDor.AppNameDB.isHit(set, appName);
        NUM.put("nameHit", hit);
    } catch (Throwable e) {
        NUM.put("nameHit", false);
    }
    }

    // ===== FPU 浮点运算 =====
public static void benchFloatOps(android.app.Activity ctx, android.content.Context app, Object y_this,
        java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {

    // Runs the same floating-point math for 150 ms before timing starts. x grows a little each
    // step and resets to 1.0 above 1e12 so it stays finite. acc and x carry from the warm-up into
    // every timed round.
    long warmEnd = System.currentTimeMillis() + 150;
    double acc = 0.0, x = 1.0;
    while (System.currentTimeMillis() < warmEnd) {
        for (int i = 0; i < 5000; i++) { x = x * 1.0000001 + 0.5; acc += Math.sqrt(x) / (x + 1.0); if (x > 1e12) x = 1.0; }
    }
    // Best of three 500 ms rounds, counted in blocks of 20,000 iterations. For example, a best of
    // 40,000,000 scores 40e6 × 15000 / 80e6 = 7500 in computeScores.
    long bestOps = 0;
    for (int r = 0; r < 3; r++) {
        long endAt = System.currentTimeMillis() + 500;
        long ops = 0;
        while (System.currentTimeMillis() < endAt) {
            for (int i = 0; i < 20000; i++) {
                x = x * 1.0000001 + 0.5;
                acc += Math.sqrt(x) / (x + 1.0);
                if (x > 1e12) x = 1.0;
            }
            ops += 20000;
        }
        if (ops > bestOps) bestOps = ops;
    }
    NUM.put("r_ops_fp", String.valueOf(bestOps));
    // r_acc_fp gives the loop's arithmetic an observable result, stored as a string.
    NUM.put("r_acc_fp", String.valueOf(acc));
}

    public static void computeUsedTimeE(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			// Computes usedTime from startTs and nowTs in truncated seconds, or "0" on failure.
			long t0 = Long.parseLong((String) NUM.get("startTs"));
			long t1 = Long.parseLong((String) NUM.get("nowTs"));
			NUM.put("usedTime", String.valueOf((t1 - t0) / 1000L));
		} catch (Throwable e) {
			NUM.put("usedTime", "0");
		}
	}

    // ==== 整数运算 ====
  public static void benchIntOps(android.app.Activity ctx,android.content.Context app,Object y_this,
  java.util.HashMap<String,Object> vars2,java.util.HashMap<String,Object> STR,java.util.HashMap<String,Object> NUM){
  // 预热
  long warmEnd=System.currentTimeMillis()+150;
  // The warm-up leaves out the timed loop's acc += acc << 3 step. acc keeps its value into the
  // timed rounds, and long overflow simply wraps in Java.
  long acc=1;
  while(System.currentTimeMillis()<warmEnd){
  for(int i=0;i<10000;i++){acc=acc*31+i;acc^=(acc>>>7);}}
  // Best of three 500 ms rounds, counted in blocks of 100,000. For example, 250,000,000 scores
  // 10000 in computeScores.
  long bestOps=0;
  for(int r=0;r<3;r++){
  long endAt=System.currentTimeMillis()+500;
  long ops=0;
  while(System.currentTimeMillis()<endAt){
  for(int i=0;i<100000;i++){acc=acc*31+i;acc^=(acc>>>7);acc+= (acc<<3);}
  ops+=100000;}
  if(ops>bestOps)bestOps=ops;}
  NUM.put("r_ops_int",String.valueOf(bestOps));
  NUM.put("r_acc_int",String.valueOf(acc));}

    /**
     * Converts cScore into cScoreInt like parseCScore, with 0 on any failure.
     */
    public static void parseCScoreB(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			NUM.put("cScoreInt", Integer.parseInt((String) NUM.get("cScore")));
		} catch (Throwable e) {
			NUM.put("cScoreInt", 0);
		}
	}

    public static void computeUsedTimeF(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		// Computes usedTime from startTs and nowTs in truncated seconds, or "0" on failure.
		try {
			long t0 = Long.parseLong((String) NUM.get("startTs"));
			long t1 = Long.parseLong((String) NUM.get("nowTs"));
			NUM.put("usedTime", String.valueOf((t1 - t0) / 1000L));
		} catch (Throwable e) {
			NUM.put("usedTime", "0");
		}
	}

    //===== 解析待扫描 APK 包名 & 应用名 =====
    public static void parseApkInfo(android.app.Activity ctx, android.content.Context app, Object y_this,
            java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
        try {
            // Reads the package name and label from the APK file at apkPath without installing it.
            // getPackageArchiveInfo returns null for a missing or unparsable file, which leaves
            // apkPkg and apkName empty.
            String apkPath = (String) NUM.get("apkPath");
            android.content.pm.PackageManager pm = app.getPackageManager();
            android.content.pm.PackageInfo pi = pm.getPackageArchiveInfo(apkPath, 0);
            if (pi != null) {
                NUM.put("apkPkg", pi.packageName);
                if (pi.applicationInfo != null) {
                    // Pointing sourceDir and publicSourceDir at the archive lets
                    // getApplicationLabel load the label from the APK's own resources.
                    pi.applicationInfo.sourceDir = apkPath;
                    pi.applicationInfo.publicSourceDir = apkPath;
                    CharSequence label = pm.getApplicationLabel(pi.applicationInfo);
                    // A null label falls back to the package name.
                    NUM.put("apkName", label == null ? pi.packageName : label.toString());
                } else {
                    NUM.put("apkName", pi.packageName);
                }
            } else {
                NUM.put("apkPkg", "");
                NUM.put("apkName", "");
            }
        } catch (Throwable e) {
            NUM.put("apkPkg", "");
            NUM.put("apkName", "");
        }
    }

	public static void openRemotePkgDetailsD(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			// Opens the details screen for the rPkgName package, swallowing errors.
			String pkg = (String) NUM.get("rPkgName");
			android.content.Intent i = new android.content.Intent(
					android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.setData(android.net.Uri.parse("package:" + pkg));
			i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(i);
		} catch (Throwable t) {}
	}

    public static void createVirusMonitorChannel(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		// Creates a channel like createAutoScanChannel, with the id "virus_monitor", high
		// importance and no description, on API 26 and later only.
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				android.app.NotificationManager nm = (android.app.NotificationManager)
						app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
				android.app.NotificationChannel ch = new android.app.NotificationChannel(
						"virus_monitor", "病毒监控", android.app.NotificationManager.IMPORTANCE_HIGH);
				nm.createNotificationChannel(ch);
			}
		} catch (Throwable e) {}
	}

    public static void computeTotalTime(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		// Works like computeUsedTime but reads endTs and writes totalTime; stamps 5,000 ms apart
		// give "5".
		try {
			long t0 = Long.parseLong((String) NUM.get("startTs"));
			long t1 = Long.parseLong((String) NUM.get("endTs"));
			NUM.put("totalTime", String.valueOf((t1 - t0) / 1000L));
		} catch (Throwable e) { NUM.put("totalTime", "0"); }
    }

    public static void checkNameHitAppName(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			// Rebuilds the name set the same way, but matches appName2 from resolveAppInfo2. It
			// writes nameHit, the same key checkNameHit writes, so whichever runs last decides the
			// value.
			java.util.Set<String> set = new java.util.HashSet<>();
			String[] parts = ((String) NUM.get("nameDB")).split("\n");
			for (int i = 0; i < parts.length; i++) {
				String s = parts[i].trim();
				if (s.length() > 0) set.add(s);
			}
			boolean hit = com.EvdeDor.AppNameDB.isHit(set, (String) NUM.get("appName2"));
			NUM.put("nameHit", hit);
		} catch (Throwable e) {
			NUM.put("nameHit", false);
		}
	}

    // ===== SHA-256哈希算法 =====
  public static void benchSha256(android.app.Activity ctx,android.content.Context app,Object y_this,
  java.util.HashMap<String,Object> vars2,java.util.HashMap<String,Object> STR,java.util.HashMap<String,Object> NUM){
  // Each round uses a fresh SHA-256 digest over a fixed 1 KiB chunk, finishing one digest per
  // chunk and 100 per batch, so each batch counts 102,400 bytes. If getInstance throws, that round
  // counts 0. The best of three rounds goes to r_sha_bytes, where 500,000,000 bytes earns the full
  // 15000.
  long bestBytes=0;
  for(int r=0;r<3;r++){
  long bytesDone=0;
  try{
  java.security.MessageDigest md=java.security.MessageDigest.getInstance("SHA-256");
  byte[] chunk=new byte[1024];
  for(int i=0;i<chunk.length;i++)chunk[i]=(byte)i;
  long endAt=System.currentTimeMillis()+500;
  while(System.currentTimeMillis()<endAt){
  // digest() also resets the digest, so each update starts a new 1 KiB hash instead of extending
  // one long input.
  for(int i=0;i<100;i++){md.update(chunk);md.digest();}
  bytesDone+=100*1024;}
  }catch(Throwable e){}
  if(bytesDone>bestBytes)bestBytes=bytesDone;}
  NUM.put("r_sha_bytes",String.valueOf(bestBytes));}

    public static void uploadToCloudC(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		try {
			// Uploads apkPath, the file parsed by parseApkInfo, instead of apkPath2.
			String cloudRes = com.EvdeDor.CloudScanner.upload(app, (String) NUM.get("apkPath"));
			NUM.put("cloudRes", cloudRes);
		} catch (Throwable e) {
			NUM.put("cloudRes", "-1|" + e.toString());
		}
	}

    // ===== 下载病毒库文本 =====
    public static void downloadVirusDb(android.app.Activity ctx, android.content.Context app, Object y_this,
            java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
        try {
            // Downloads the list text from a fixed address into vdb. On failure vdb holds null, so
            // callers must test the value rather than whether the key exists, since containsKey
            // still returns true.
            String txt = com.EvdeDor.NetHelper.downloadText("https://virusdb.example/list.txt");
            NUM.put("vdb", txt);
        } catch (Throwable e) {
            NUM.put("vdb", null);
        }
    }



    public static void computeTotalTimeB(android.app.Activity ctx, android.content.Context app, Object y_this,
			java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
		// Computes totalTime from startTs and endTs in truncated seconds, or "0" on failure.
		try {
			long t0 = Long.parseLong((String) NUM.get("startTs"));
			long t1 = Long.parseLong((String) NUM.get("endTs"));
			NUM.put("totalTime", String.valueOf((t1 - t0) / 1000L));
		} catch (Throwable e) { NUM.put("totalTime", "0"); }
    }

    public static void downloadVirusDbB(android.app.Activity ctx, android.content.Context app, Object y_this,
            java.util.HashMap<String, Object> vars2, java.util.HashMap<String, Object> STR, java.util.HashMap<String, Object> NUM) {
        try {
            // Downloads into vdb like downloadVirusDb, storing null when the download fails.
            String txt = com.EvdeDor.NetHelper.downloadText("https://virusdb.example/list.txt");
            NUM.put("vdb", txt);
        } catch (Throwable e) {
            NUM.put("vdb", null); // 判定网络失败
        }
    }

}
