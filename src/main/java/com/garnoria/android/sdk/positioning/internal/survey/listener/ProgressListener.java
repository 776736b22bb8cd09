package com.garnoria.android.sdk.positioning.internal.survey.listener;

/**
 * Listener for per-tag progress and completion of a transfer.
 */
public interface ProgressListener {
    void onProgressChanged(String tag, float progress, float totalFileSize);
    /**
     * hasError tells whether the transfer for this tag ended in failure.
     */
    void onCompleted(String tag, boolean hasError);
}
