/*
 * Uploads recorded survey, crash and log files in the background on top of GarnoriaApiClient.
 * startWork wraps the optional progress listener, submitFiles queues each existing file on a
 * four-thread pool, and uploadFile compresses it, records an UploadTaskInfo keyed by the
 * compressed path and hands it to submitFile. When an upload reports success, the wrapper looks up
 * that record and deletes both the raw and compressed files. progressListener is read at each
 * event, so setListener affects events that fire after it is called.
 */
package com.garnoria.android.sdk.positioning.internal.survey.service;

import android.content.Context;
import android.util.Log;

import com.garnoria.android.sdk.positioning.internal.env.Configs;
import com.garnoria.android.sdk.positioning.internal.survey.listener.ProgressListener;
import com.garnoria.android.sdk.positioning.internal.survey.util.CompressUtil;
import com.garnoria.android.sdk.positioning.internal.survey.util.DeviceStatusUtils;
import com.garnoria.android.sdk.positioning.internal.survey.util.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class SubmissionHandler extends GarnoriaApiClient {
    private static final String LOG_TAG = SubmissionHandler.class.getSimpleName();
    /**
     * At most four files are compressed and uploaded at once; further tasks wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private ProgressListener progressListener = null;
    // The pool's threads put and read entries at once
    private final Map uploadTasks = Collections.synchronizedMap(new HashMap<String, UploadTaskInfo>());

    public SubmissionHandler(Context context, String apiKey) {
        super(context, apiKey);
    }

    public SubmissionHandler(Context context) {
        super(context);
    }

    /**
     * A null or empty list does nothing and reports nothing.
     */
    public void startWork(List<File> fileList) {
        if (fileList == null || fileList.isEmpty()) return;
        startWork(fileList.toArray(new File[0]));
    }

    /**
     * The wrapper forwards every event to progressListener and, on success, deletes the local
     * files recorded for that path.
     */
    public void startWork(File[] files) {
        final ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgressChanged(String filePath, float now, float total) {
                if (progressListener != null) {
                    progressListener.onProgressChanged(filePath, now, total);
                }
            }

            @Override
            public void onCompleted(String filePath, boolean isSuccess) {
                if (progressListener != null) {
                    progressListener.onCompleted(filePath, isSuccess);
                }
                // Null when the path was never recorded, for example when compression failed
                // before uploadFile stored its entry.
                String extId = getExtId(filePath);
                if (isSuccess) {
                    cleanOldFiles(filePath);
                    Logger.d(LOG_TAG, "Submission completed[" + extId + "]");
                } else {
                    Log.e(LOG_TAG, "Submission failed[" + extId + "]");
                }
            }
        };

        // Catches failures raised while queuing, such as a too-short key string, and reports the
        // exception message in place of a file path.
        try {
            List<File> fileList = Arrays.stream(files).collect(Collectors.toList());
            submitFiles(fileList, listener);
        } catch (Exception ex) {
            Logger.e(LOG_TAG, "Submission failed: " + ex.getMessage());
            if (progressListener != null) {
                progressListener.onCompleted(ex.getMessage(), false);
            }
        }
    }

    /**
     * Missing files are reported straight to progressListener and skip the wrapper, so no extId
     * lookup or cleanup happens for them.
     */
    private void submitFiles(List<File> files, ProgressListener listener) {
        if (files == null || files.isEmpty()) return;

        // A separate client built from this handler's context and key performs the uploads.
        GarnoriaApiClient client = new GarnoriaApiClient(context, this.apiKey);
        String packageName = context.getPackageName();
        // The first 16 characters become the key and the rest the iv passed to CompressUtil for
        // non-crash, non-log files; a string shorter than 16 throws here before any file is
        // queued.
        String key_e = Configs.code();
        String k0 = key_e.substring(0, 16);
        String k1 = key_e.substring(16);

        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            if (!file.exists()) {
                if (progressListener != null) {
                    progressListener.onCompleted(file.getPath(), false);
                }
            } else {
                // Each task captures its own file, and the shared wrapper listener receives that
                // file's events.
                executor.submit(() -> {
                    // A file that cannot be compressed or sent is reported failed, like a missing one
                    try {
                        uploadFileFor(this, file, packageName, k0, k1, client, listener);
                    } catch (Exception ex) {
                        Logger.e(LOG_TAG, "Submission failed: " + ex.getMessage());
                        listener.onCompleted(file.getPath(), false);
                    }
                });
            }
        }
    }

    public static String getLogTag() {
        return LOG_TAG;
    }

    public static ProgressListener getProgressListener(SubmissionHandler submissionHandler) {
        return submissionHandler.progressListener;
    }

    public static String getExtIdFor(SubmissionHandler submissionHandler, String filePath) {
        return submissionHandler.getExtId(filePath);
    }

    public static void cleanOldFilesFor(SubmissionHandler submissionHandler, String filePath) {
        submissionHandler.cleanOldFiles(filePath);
    }

    /**
     * Deletes both the original file and its compressed copy, logging rather than rethrowing any
     * error so the other deletion still runs.
     */
    private void cleanOldFiles(String filePath) {
        UploadTaskInfo info = (UploadTaskInfo) uploadTasks.get(filePath);
        if (info != null) {
            try {
                File srcFile = new File(info.rawFilePath);
                srcFile.delete();
            } catch (Exception ex) {
                Logger.e(LOG_TAG, "cleanOldFiles: " + ex.getMessage());
            }

            try {
                File tgtFile = new File(info.encFilePath);
                tgtFile.delete();
            } catch (Exception ex) {
                Logger.e(LOG_TAG, "cleanOldFiles: " + ex.getMessage());
            }
        }
    }

    private String getExtId(String filePath) {
        UploadTaskInfo info = (UploadTaskInfo) uploadTasks.get(filePath);
        return info != null ? info.extId : null;
    }

    /**
     * Returns the second underscore-separated part of the name before the first dot: "a1_b2_c3.gz"
     * gives "b2", and "a1.gz" gives null. A name with no dot throws, and the task reports the file
     * failed.
     */
    private String parseExtId(String fileName) {
        String body = fileName.substring(0, fileName.indexOf('.'));
        String[] parts = body.split("_");
        if (parts.length > 1) {
            return parts[1];
        }
        return null;
    }

    /**
     * Chooses compression and remote path by file name, then uploads the result; the disposition
     * value is passed to submitFile as its user id.
     */
    private void uploadFile(File file, String packageName, String key, String iv, GarnoriaApiClient client, ProgressListener listener) {
        File encryptedFile;
        String remoteName;
        String disposition;
        // Checked before "log_", so a path containing both goes to the crash folder.
        if (file.getPath().contains("crash_")) {
            encryptedFile = CompressUtil.compress(context, file, null);
            remoteName = encryptedFile.getName();
            disposition = "_crash_";
            remoteName = "survey/crash/" + packageName + "/" + DeviceStatusUtils.getDeviceId(context) + "/" + remoteName;
        } else if (file.getPath().contains("log_")) {
            encryptedFile = CompressUtil.compress(context, file, "log_");
            remoteName = encryptedFile.getName();
            disposition = "_crash_";
            remoteName = "survey/log/" + packageName + "/" + DeviceStatusUtils.getDeviceId(context) + "/" + remoteName;
        } else {
            encryptedFile = CompressUtil.compress(context, file, key, iv);
            remoteName = encryptedFile.getName();
            // The first four and the next two characters of the compressed name form two folder
            // levels: "ABCDEFxyz" goes to survey/<package>/ABCD/EF/ABCDEFxyz, and a name shorter
            // than six characters throws.
            remoteName = "survey/" + packageName + "/" + remoteName.substring(0, 4) + "/" + remoteName.substring(4, 6) + "/" + remoteName;
            disposition = parseExtId(encryptedFile.getName());
        }

        Logger.d(LOG_TAG, "Proceed submission: " + remoteName + " (" + encryptedFile.length() + " byte)");

        String path = encryptedFile.getPath();
        UploadTaskInfo info = new UploadTaskInfo(disposition, encryptedFile.getName(), file.getPath(), path);
        // Keyed by the compressed path because that is the path submitFile reports back, which
        // lets getExtId and cleanOldFiles find this entry.
        uploadTasks.put(path, info);
        client.submitFile(path, remoteName, disposition, listener);
    }

    public static void uploadFileFor(SubmissionHandler submissionHandler, File file, String packageName, String key, String iv, GarnoriaApiClient client, ProgressListener listener) {
        submissionHandler.uploadFile(file, packageName, key, iv, client, listener);
    }

    public void setListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Ties an upload's compressed path to its extId and both local files so they can be found and
     * deleted after success.
     */
    public static class UploadTaskInfo {
        public final String extId;
        public final String fileName;
        public final String rawFilePath;
        public final String encFilePath;

        public UploadTaskInfo(String extId, String fileName, String rawFile, String encFile) {
            this.extId = extId;
            this.fileName = fileName;
            this.rawFilePath = rawFile;
            this.encFilePath = encFile;
        }
    }
}
