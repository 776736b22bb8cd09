package com.garnoria.android.sdk.positioning.internal.survey.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's log: android.util.Log, and after init also the process log file "log_<yyyyMMdd>.log"
 * and one "crash_<ms>.log" per uncaught exception, in filesDir/log, for upload.
 */
public class Logger {
    private static File logDir;
    private static File logFile;

    /**
     * Only the first call sets the folder and installs the crash handler, which hands on to the
     * handler that was there before.
     */
    public static synchronized void init(Context context) {
        if (logDir != null) return;
        logDir = new File(context.getFilesDir(), "log");
        logDir.mkdirs();
        logFile = new File(logDir, "log_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log");
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            write(new File(logDir, "crash_" + System.currentTimeMillis() + ".log"), Log.getStackTraceString(ex));
            if (previous != null) previous.uncaughtException(thread, ex);
        });
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
        append("V", tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        append("D", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        append("E", tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        append("E", tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    /**
     * Full paths of the log folder's files whose names start with prefix; empty before init.
     */
    public static List<String> listLocalLogFiles(String prefix) {
        List<String> paths = new ArrayList<>();
        File[] files = logDir == null ? null : logDir.listFiles((dir, name) -> name.startsWith(prefix));
        if (files != null) {
            for (File file : files) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    private static void append(String level, String tag, String msg) {
        if (logFile != null) {
            write(logFile, System.currentTimeMillis() + " " + level + "/" + tag + ": " + msg);
        }
    }

    private static synchronized void write(File file, String text) {
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(text + "\n");
        } catch (IOException e) {
            Log.w("Logger", "cannot write " + file + ": " + e.getMessage());
        }
    }
}
