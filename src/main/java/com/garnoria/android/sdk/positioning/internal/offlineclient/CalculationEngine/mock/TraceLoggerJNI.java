package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Java side of the native LbsClient logger. The library loads when the class initializes, and a
 * missing library fails with UnsatisfiedLinkError.
 */
public class TraceLoggerJNI {
    private static TraceLoggerJNI instance;
    private long startTime = 0;
    private TraceLoggerListener listener = null;

    static {
        System.loadLibrary("LbsClient");
    }

    private native void initialize(String cachePath, String filePath);
    public native void addHeader(String line);
    public native void addLog(int sourceType, String line);
    public native void addLogs(int sourceType, String[] line);
    public native void addNewLine();
    private native void start(String timestamp, String dateString);
    public native void stop();
    public native void commit();
    public native List<List<String>> readLog(String fileNm, int sessionType);
    public native long getStartTimestamp();
    public native long getStartTimestampNanos();
    public native long getDeviceBootTime();

    public void addLog(TraceLogger.Source sourceType, String line) {
        addLog(sourceType.getValue(), line);
    }

    public List<List<String>> readLog(String fileNm, TraceLogger.Source sessionType) {
        return readLog(fileNm, sessionType.getValue());
    }

    /**
     * Builds a 12-character UTC stamp of two-digit year, month, day, hour, minute and second.
     * MONTH is zero-based, hence the + 1. The same string is returned to the caller.
     */
    public String start(String dateString) {
        startTime = System.currentTimeMillis();
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        long year = calendar.get(Calendar.YEAR) % 100;
        long month =  calendar.get(Calendar.MONTH) + 1;
        long day = calendar.get(Calendar.DAY_OF_MONTH);
        long hour = calendar.get(Calendar.HOUR_OF_DAY);
        long minute = calendar.get(Calendar.MINUTE);
        long second = calendar.get(Calendar.SECOND);
        String timestampString = String.format(
                "%02d%02d%02d%02d%02d%02d",
                year,
                month,
                day,
                hour,
                minute,
                second
        );
        start(dateString, timestampString);
        return timestampString;
    }

    /**
     * An empty list sends nothing. A null list throws NullPointerException, unlike the array
     * overload, which ignores null.
     */
    public void addLog(TraceLogger.Source sourceType, List<String> line)
    {
        if (!line.isEmpty()) {
            addLogs(sourceType.getValue(), line.toArray(new String[0]));
        }
    }

    public void addLog(TraceLogger.Source sourceType, String[] line)
    {
        if (line != null && line.length > 0) {
            addLogs(sourceType.getValue(), line);
        }
    }

    /**
     * Groups rows by the batch column, as text. Rows keep read order within a group, but the map's
     * key order is unspecified.
     */
    public Map<String, List<List<String>>> readLogGroupedBatchId(String fileNm, TraceLogger.Source sessionType)
    {
        final List<List<String>> rawSignal = readLog(fileNm,  sessionType.getValue());
        final Map<String, List<List<String>>> result = new HashMap<String, List<List<String>>>();
        for (List<String> one :rawSignal) {
            final String batchId = one.get(TraceLogger.LoggerIndex_Header.BATCH_ID.getValue());
            if (result.get(batchId) == null) {
                result.put(batchId, new ArrayList<List<String>>());
            }
            result.get(batchId).add(one);
        }
        return result;
    }

    // Called from native code when trace files are available
    private void _nativeCallOnAvailableTrace(String[] tracePaths) {
        if (listener != null) {
            listener.onTracesAvailable(tracePaths);
        }
    }

    public static synchronized TraceLoggerJNI getInstance() {
        if (instance == null) {
            instance = new TraceLoggerJNI();
        }
        return instance;
    }

    public void initialized(Context context, String traceFileName) {
        initialize(context.getCacheDir().getAbsolutePath(), traceFileName);
    }

    public void setListener(TraceLoggerListener listener) {
        this.listener = listener;
    }
}
