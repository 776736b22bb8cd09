/*
 * Callback through which TraceLoggerJNI.stop hands over written trace file paths.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock;

public interface TraceLoggerListener {
    void onTracesAvailable(String[] tracePaths);
}
