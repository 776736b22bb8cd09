/*
 * Gathers log files and hands them in one batch to a SubmissionHandler for upload.
 * proceedUploadLog can be called directly, or it runs when the service is started with
 * ACTION_SUBMIT_LOG. It first takes CSV logs from the cache "log" folder, narrowed to the stored
 * session when one exists. It then adds the "log_" and "crash_" file paths that Logger lists and
 * sends the combined list.
 */
package com.garnoria.android.sdk.positioning.internal.survey.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.garnoria.android.sdk.positioning.internal.survey.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class CrashReportService extends Service {
  private static final String LOG_TAG = "CrashReportService";
  public static final String ACTION_SUBMIT_LOG = "com.garnoria.android.sdk.positioning.SUBMIT_LOG";

  public static boolean isCsvFile(File file) {
    return file.getName().toLowerCase().endsWith(".csv");
  }

  private static File[] createFileArray(int size) {
    return new File[size];
  }

  /**
   * Files are collected from three sources into one list, and a SubmissionHandler is created on
   * the application context even when nothing ends up being sent.
   */
  public static void proceedUploadLog(Context context) {
    Log.d(LOG_TAG, "Submit crash report");
    SubmissionHandler submissionHandler = new SubmissionHandler(context.getApplicationContext());
    String sessionId = context.getSharedPreferences("com.garnoria.android.sdk.positioning", Context.MODE_PRIVATE).getString("sessionId", "");
    List<File> listFiles = new ArrayList<>();
    // log保存先
    File logDir = new File(context.getCacheDir() + "/log");
    // listFiles returns null when the folder is missing or cannot be read, and the null checks
    // below handle that case.
    File[] logFiles = logDir.listFiles(CrashReportService::isCsvFile);
    if(!sessionId.isEmpty() && logFiles != null){
      // When a session ID is stored, only CSVs whose path contains it are kept: ID "abc" keeps
      // ".../log/abc_1.csv" and drops ".../log/xyz_1.csv". With no ID stored, every CSV in the
      // folder is kept.
      logFiles = Arrays.stream(logFiles).filter(file -> file.getPath().contains(sessionId)).toArray(CrashReportService::createFileArray);
    }
    if(logFiles!=null && logFiles.length >0) {
      listFiles.addAll(Arrays.asList(logFiles));
    }
    // ログ出力の蓄積
    List<String> processFiles = Logger.listLocalLogFiles("log_");
    if (!processFiles.isEmpty()) {
      // Logger returns paths as strings, so each one is wrapped in a File before it joins the
      // list.
      listFiles.addAll(processFiles.stream().map(File::new).collect(Collectors.toList()));
    }
    // クラッシュ情報のログの蓄積
    List<String> crashFiles = Logger.listLocalLogFiles("crash_");
    if (!crashFiles.isEmpty()) {
      listFiles.addAll(crashFiles.stream().map(File::new).collect(Collectors.toList()));
    }
    // An empty list starts no submission work.
    if (!listFiles.isEmpty()) {
      submissionHandler.startWork(listFiles);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky restart after the process was killed brings no intent
    if (intent != null && intent.getAction() != null) {
      if (intent.getAction().equals(ACTION_SUBMIT_LOG)) {
        proceedUploadLog(this);
      }
    }
    return super.onStartCommand(null, flags, startId);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
