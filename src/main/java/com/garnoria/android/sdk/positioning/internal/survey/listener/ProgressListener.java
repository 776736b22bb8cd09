package com.garnoria.android.sdk.positioning.internal.survey.listener;

/**
 * Listener for per-tag progress and completion of a transfer.
 */
public interface ProgressListener {
    void onProgressChanged(String tag, float progress, float totalFileSize);
    /**
     * isSuccess tells whether the transfer for this tag succeeded.
     */
    void onCompleted(String tag, boolean isSuccess);
}
