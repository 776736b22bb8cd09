/*
 * Gives the positioning engine an int-keyed front to the shared TraceLogger. start(sessionId)
 * records the wall-clock start and builds a UTC yyMMddHHmmss stamp. It names the file
 * stamp_sessionId and begins the 5 s commits. stop ends them, flushes, and hands the file's path
 * to the listener, while readLog and readLogGroupedBatchId read one source's rows back.
 * initialized must set the Context before any commit, stop or read.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The trace logger of the positioning engine, on the Java TraceLogger: lines are buffered and
 * written to the session's file in the cache's tracelog folder.
 */
public class TraceLoggerJNI {
    private static TraceLoggerJNI instance;
    private long startTime = 0;
    private TraceLoggerListener listener = null;
    /**
     * The same object TraceLogger.getInstance returns, so all users share its buffer and logName.
     */
    private final TraceLogger logger = TraceLogger.getInstance();

    public void addHeader(String line) {
        logger.addHeader(line);
    }

    /**
     * sourceType must be a Source value; fromValue returns null otherwise, and TraceLogger.addLog
     * calls getValue on it.
     */
    public void addLog(int sourceType, String line) {
        logger.addLog(TraceLogger.Source.fromValue(sourceType), line);
    }

    public void addLogs(int sourceType, String[] line) {
        logger.addLog(TraceLogger.Source.fromValue(sourceType), line);
    }

    public void addNewLine() {
        logger.addNewLine();
    }

    /**
     * Opens the session's file, named by the start stamp and the session id, and commits it every
     * 5 s.
     */
    private void start(String sessionId, String timestampString) {
        logger.logName = timestampString + "_" + sessionId;
        logger.start();
    }

    /**
     * Writes what is buffered, then hands the session's file to the listener.
     */
    public void stop() {
        // The timer is stopped first so no periodic commit follows, and the final commit lands
        // before the path is handed out. The path is passed even if nothing was written.
        logger.stop();
        logger.commit();
        _nativeCallOnAvailableTrace(new String[]{logger.getFileName(logger.logName)});
    }

    public void commit() {
        logger.commit();
    }

    public List<List<String>> readLog(String sessionId, int sourceType) {
        return logger.readLog(sessionId, TraceLogger.Source.fromValue(sourceType));
    }

    /**
     * The wall-clock time of the last start, in ms.
     */
    public long getStartTimestamp() {
        return startTime;
    }

    /**
     * Now, in ns since boot.
     */
    public long getDeviceBootTime() {
        return SystemClock.elapsedRealtimeNanos();
    }

    public void addLog(TraceLogger.Source sourceType, String line) {
        addLog(sourceType.getValue(), line);
    }

    public List<List<String>> readLog(String sessionId, TraceLogger.Source sourceType) {
        return readLog(sessionId, sourceType.getValue());
    }

    /**
     * Calendar months start at 0, hence the +1, and year % 100 keeps two digits, so the stamp is
     * twelve digits. January prints as "01". The stamp is returned so the caller can rebuild the
     * file name.
     */
    public String start(String sessionId) {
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
        start(sessionId, timestampString);
        return timestampString;
    }

    public void addLog(TraceLogger.Source sourceType, List<String> line)
    {
        // An empty list is skipped, so unlike TraceLogger.addLog it uses no batch id; a null list
        // throws.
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
     * Groups by the column 2 text, so rows from one addLog call share a key. Map order is
     * unspecified, but rows in a group keep their file order.
     */
    public Map<String, List<List<String>>> readLogGroupedBatchId(String sessionId, TraceLogger.Source sourceType)
    {
        final List<List<String>> rawSignal = readLog(sessionId,  sourceType.getValue());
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

    // Called by stop when the session's file is written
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

    public void initialized(Context context, String sessionId) {
        logger.initialized(context);
    }

    public void setListener(TraceLoggerListener listener) {
        // Only one listener is kept; a new one replaces it, and null stops notifications.
        this.listener = listener;
    }
}
