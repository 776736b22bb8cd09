/*
 * Collects trace rows from many sources in one shared in-memory buffer and appends them to a
 * per-session CSV file under the app cache's tracelog folder. addLog puts three prefix columns
 * before each payload: ms timestamp, Source value and batch id. Payload fields therefore start at
 * column COMMON_HEADER_SIZE, and the LoggerIndex enums give their positions by ordinal. commit
 * drains the buffer into the file named by logName, start runs commit on a Timer, and readLog
 * splits that file back into rows that the convertTo methods turn into Location or ApSignal
 * objects.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.WiFiEngine.WiFiUtils;
import com.garnoria.android.sdk.positioning.internal.offlineclient.model.ApSignal;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Buffers CSV lines in memory. commit appends them to the session's file in the cache's tracelog
 * folder, and start runs commit every 5 seconds.
 */
public class TraceLogger
{
    /**
     * Set only by initialized; getFolder dereferences it, so commit and readLog fail until
     * initialized has run.
     */
    private Context context;

    /**
     * Shared by callers and the timer thread; the synchronized wrapper makes each add and remove
     * atomic, and commit is what empties it.
     */
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    /**
     * Written as column 2. Each addLog call reads one value for all its rows, then advances it.
     */
    private final AtomicInteger batchCounter = new AtomicInteger(0);

    /**
     * Lazily created by getInstance.
     */
    private static TraceLogger instance;
    /**
     * Non-null exactly while start's periodic commit is scheduled; stop resets it to null so start
     * can schedule again.
     */
    private Timer timer;
    /**
     * The file commit appends to, without ".csv": the session's start stamp and id, joined by "_".
     */
    public String logName = "log";

    /**
     * Prefix column positions of every addLog row. COMMON_HEADER_SIZE is added to a LoggerIndex
     * ordinal to find a payload field in a split row, e.g. Location LATITUDE (0) sits at column 3.
     */
    public static final int COMMON_HEADER_TIMESTAMP = 0;
    public static final int COMMON_HEADER_SOURCE_TYPE = 1;
    public static final int COMMON_HEADER_SIZE = 3;

    /**
     * The number of each source is written in column 1 and matched by readLog; the numbers are not
     * contiguous, so they are not ordinals.
     */
    public enum Source {
        UNKNOWN(0),

        WIFI(1),
        BLE(2),
        FUSED_LOCATION(3),
        ACCELEROMETER(4),
        GYROSCOPE(5),
        MAGNETIC_FIELD(6),
        GRAVITY(7),
        PRESSURE(8),

        STEP_COUNTER(9),
        BATTERY(10),
        TELEPHONY(11),
        SATELLITE(12),
        ACTIVITY(13),
        REMARK(14),
        USER_INPUT(15),

        IBEACON(1000),
        CELLULAR(1001),
        FUSED_LOCATION_2(1002),
        GPS(1003),
        BLUEDOT(1004),
        HEADING(1005),
        BAROMETER(1006),

        GT(2000),
        SITE_SWITCHING(2001),

        FISONE_FLOOR_BY_WIFI(3000),
        FISONE_FLOOR(3001),
        FISONE_FLOOR_ERROR(3002),

        SDK_EVENT_LOG(4000),
        ;

        private final int value;

        Source(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search; returns null for a number no constant has, and addLog and readLog then
         * fail when they call getValue on it.
         */
        public static Source fromValue(int value) {
            for (Source source : Source.values()) {
                if (source.getValue() == value) {
                    return source;
                }
            }
            return null; // 해당 값이 없으면 null 반환
        }
    }

    public void addLog(Source dataType, String log) {
        addLog(dataType, Collections.singletonList(log));
    }

    public void addLog(Source dataType, String... logs) {
        addLog(dataType, Arrays.asList(logs));
    }

    /**
     * Each entry becomes one row "timestamp,source,batch,entry", all with the same ms timestamp
     * and batch id. An entry may itself hold commas, which readLog later splits into separate
     * fields. dataType must be non-null.
     */
    public void addLog(Source dataType, List<String> logs) {
        if (logs != null && !logs.isEmpty()) {
            long timestamp = System.currentTimeMillis();
            for (int i = 0; i < logs.size(); i++) {
                this.lines.add(String.format("%d,%d,%d,%s", timestamp, dataType.getValue(), this.batchCounter.get(), logs.get(i)));
            }
        }
        // Outside the if, so a null or empty list still uses up a batch id.
        this.batchCounter.getAndIncrement();
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, and false for
     * everything else, null included.
     */
    public static boolean parseBoolean(String s) {
        try {
            return Boolean.parseBoolean(s);
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    public static float parseFloatOrZero(String s) {
        return parseFloat(s, 0.0f);
    }

    /**
     * Unparsable text gives defaultValue, so in the converters a bad numeric field becomes 0
     * instead of throwing.
     */
    public static float parseFloat(String s, float defaultValue) {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    public static double parseDoubleOrZero(String s) {
        return parseDouble(s, 0.0);
    }

    public static double parseDouble(String s, double defaultValue) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized TraceLogger getInstance() {
        if (instance == null) {
            instance = new TraceLogger();
        }
        return instance;
    }

    /**
     * Stored raw, without the three prefix columns. A createCsvHeader line has one comma, e.g.
     * "_st1004,latitude;…", so readLog sees two fields and skips it.
     */
    public void addHeader(String header) {
        this.lines.add(header);
    }

    /**
     * Becomes a blank line once commit joins with "\n"; readLog skips it because it splits into
     * one field.
     */
    public void addNewLine() {
        this.lines.add("");
    }

    /**
     * Bluedot payload layout: ordinal is the field index after the prefix, and size (19) is the
     * field count.
     */
    public enum LoggerIndex_Bluedot {
        latitude,
        longitude,
        altitude,
        horizontalAccuracy,
        verticalAccuracy,
        course,
        courseAccuracy,
        speed,
        speedAccuracy,
        floorCertainty,
        floorLevel,
        floorID,
        satelliteView,     // satellite in view
        satelliteUsed,     // satellite used
        satelliteDbHz,     // satellite dbHz
        isForeground,
        isMock,
        provider,
        timestamp,

        size,
        ;

        public static int indexValue(LoggerIndex_Bluedot value) {
            return value.getValue();
        }

        /**
         * Loops over every constant, size included, so the header ends with "size".
         */
        public static List<String> getHeader() {
            List<String> result = new ArrayList<>();
            for (LoggerIndex_Bluedot e : LoggerIndex_Bluedot.values()) {
                result.add(e.getName());
            }
            return result;
        }

        public static String getSourceType() {
            return "_st1004";
        }

        /**
         * Names are joined with ";" rather than ",", keeping the header to two comma-separated
         * fields.
         */
        public static String createCsvHeader() {
            return getSourceType() + "," + String.join(";", getHeader());
        }

        public String getName() {
            return name();
        }

        public int getValue() {
            return ordinal();
        }
    }

    /**
     * Location payload layout; IS_MOCK is ordinal 8, so its value is at column 11 of a split row,
     * and SIZE is 17.
     */
    public enum LoggerIndex_Location {
        LATITUDE,
        LONGITUDE,
        ALTITUDE,
        HORIZONTAL_ACCURACY,
        VERTICAL_ACCURACY,
        COURSE,
        SPEED,
        FOREGROUND,
        IS_MOCK,          // Foreground 의 값 다음
        satelliteView,    // satellite in view
        satelliteUsed,    // satellite used
        satelliteDbHz,    // satellite dbHz
        FLOOR_CERTAINTY,
        FLOOR_LEVEL,
        FLOOR_ID,
        PROVIDER,
        TIMESTAMP,

        SIZE,
        ;

        public static int indexValue(LoggerIndex_Location value) {
            return value.getValue();
        }

        public int getValue() {
            return this.ordinal();
        }
    }

    /**
     * Builds a Location from one split row in Location layout; the row needs at least 19 fields,
     * since PROVIDER is read from column 18. It gives null when column 11, read as a boolean,
     * differs from isMock: with isMock true, a row holding "false" or "1" there returns null.
     * Unparsable numbers become 0.
     */
    public static Location convertToLocation(final List<String> lines, boolean isMock) {
        if (lines == null || lines.isEmpty()) {
            return null;
        }

        if (parseBoolean(lines.get(LoggerIndex_Location.indexValue(LoggerIndex_Location.IS_MOCK) + COMMON_HEADER_SIZE)) != isMock) {
            return null;
        }
        @SuppressLint("NewApi") Location loc = new Location("MockData");
        loc.setLatitude(parseDoubleOrZero(lines.get(LoggerIndex_Location.indexValue(LoggerIndex_Location.LATITUDE) + COMMON_HEADER_SIZE)));
        loc.setLongitude(parseDoubleOrZero(lines.get(LoggerIndex_Location.indexValue(LoggerIndex_Location.LONGITUDE) + COMMON_HEADER_SIZE)));
        loc.setAltitude(parseDoubleOrZero(lines.get(LoggerIndex_Location.indexValue(LoggerIndex_Location.ALTITUDE) + COMMON_HEADER_SIZE)));
        loc.setAccuracy(parseFloatOrZero(lines.get(LoggerIndex_Location.indexValue(LoggerIndex_Location.HORIZONTAL_ACCURACY) + COMMON_HEADER_SIZE)));
        loc.setBearing(parseFloatOrZero(lines.get(LoggerIndex_Location.indexValue(LoggerIndex_Location.COURSE) + COMMON_HEADER_SIZE)));
        loc.setVerticalAccuracyMeters(parseFloatOrZero(lines.get(LoggerIndex_Location.indexValue(LoggerIndex_Location.VERTICAL_ACCURACY) + COMMON_HEADER_SIZE)));
        loc.setProvider(lines.get(LoggerIndex_Location.indexValue(LoggerIndex_Location.PROVIDER) + COMMON_HEADER_SIZE));
        // Set to the current time since boot at conversion, not to any value from the row.
        loc.setElapsedRealtimeNanos(TraceLoggerJNI.getInstance().getDeviceBootTime());

        return loc;
    }

    /**
     * Reads columns 3 to 8, latitude through course, so a row needs 9 fields; the provider stays
     * "Bluedot" and the floor, speed and mock fields are not read.
     */
    public static Location convertToBluedot(final List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return null;
        }

        @SuppressLint("NewApi") Location loc = new Location("Bluedot");
        loc.setLatitude(parseDoubleOrZero(lines.get(LoggerIndex_Bluedot.indexValue(LoggerIndex_Bluedot.latitude) + COMMON_HEADER_SIZE)));
        loc.setLongitude(parseDoubleOrZero(lines.get(LoggerIndex_Bluedot.indexValue(LoggerIndex_Bluedot.longitude) + COMMON_HEADER_SIZE)));
        loc.setAltitude(parseDoubleOrZero(lines.get(LoggerIndex_Bluedot.indexValue(LoggerIndex_Bluedot.altitude) + COMMON_HEADER_SIZE)));
        loc.setAccuracy(parseFloatOrZero(lines.get(LoggerIndex_Bluedot.indexValue(LoggerIndex_Bluedot.horizontalAccuracy) + COMMON_HEADER_SIZE)));
        loc.setBearing(parseFloatOrZero(lines.get(LoggerIndex_Bluedot.indexValue(LoggerIndex_Bluedot.course) + COMMON_HEADER_SIZE)));
        loc.setVerticalAccuracyMeters(parseFloatOrZero(lines.get(LoggerIndex_Bluedot.indexValue(LoggerIndex_Bluedot.verticalAccuracy) + COMMON_HEADER_SIZE)));
        loc.setElapsedRealtimeNanos(TraceLoggerJNI.getInstance().getDeviceBootTime());

        return loc;
    }

    /**
     * Reads only latitude and longitude from columns 3 and 4 by the Bluedot layout; every other
     * field keeps its Location default.
     */
    public static Location convertToGroundTruth(final List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return null;
        }

        @SuppressLint("NewApi") Location loc = new Location("GroundTruth");
        loc.setLatitude(parseDoubleOrZero(lines.get(LoggerIndex_Bluedot.indexValue(LoggerIndex_Bluedot.latitude) + COMMON_HEADER_SIZE)));
        loc.setLongitude(parseDoubleOrZero(lines.get(LoggerIndex_Bluedot.indexValue(LoggerIndex_Bluedot.longitude) + COMMON_HEADER_SIZE)));
        loc.setElapsedRealtimeNanos(TraceLoggerJNI.getInstance().getDeviceBootTime());

        return loc;
    }

    /**
     * Wi-Fi scan layout; size is 11, so a full row has 14 fields with the timestamp at column 13.
     */
    public enum LoggerIndex_Wifi {
        // 주소
        BSSID,
        SSID,
        capabilities,
        level,
        frequency,
        channelWidth,
        centerFreq0,
        centerFreq1,
        standard,
        scanThrottle,
        timestamp,         // Type long

        size,
        ;

        public int getValue() {
            return this.ordinal();
        }
    }

    /**
     * Rows with fewer than 14 fields give null. Unlike the location converters, level (column 6),
     * frequency (7) and timestamp (13) are parsed strictly, so bad text throws
     * NumberFormatException. The address goes through WiFiUtils.uniformApAddress, and the signal's
     * time is timeInNanos as passed.
     */
    public static ApSignal convertToApSignal(final List<String> lines, long timeInNanos, long nanoToAdd) {
        if (lines == null || lines.isEmpty()) {
            return null;
        }

        if (lines.size() < LoggerIndex_Wifi.size.getValue() + COMMON_HEADER_SIZE) {
            return null;
        }

        String bssid = WiFiUtils.uniformApAddress(lines.get(LoggerIndex_Wifi.BSSID.getValue() + COMMON_HEADER_SIZE));
        double level = Double.parseDouble(lines.get(LoggerIndex_Wifi.level.getValue() + COMMON_HEADER_SIZE));
        int frequency = Integer.parseInt(lines.get(LoggerIndex_Wifi.frequency.getValue() + COMMON_HEADER_SIZE));
        long timestamp = Long.parseLong(lines.get(LoggerIndex_Wifi.timestamp.getValue() + COMMON_HEADER_SIZE));

        return new ApSignal(bssid, level, timeInNanos, frequency);
    }

    public enum LoggerIndex_BLE {
        ADDRESS,
        NAME,
        RSSI,
        SCAN_RECORD,
        SERVICE_IDS,
        BLE_TYPE,
        ID1,
        ID2,
        ID3,
        TX_POWER,
        TIMESTAMP,

        SIZE,
        ;

        public int getValue() {
            return this.ordinal();
        }
    }

    public enum LoggerIndex_Beacon {
        uuid,
        major,
        minor,
        rssi,
        accuracy,
        timestamp,

        size,
        ;

        /**
         * Skips size. values() is in ordinal order, so each add(index, name) lands at the end,
         * giving six names and, unlike the Bluedot header, no "size".
         */
        public static List<String> getHeader() {
            List<String> result = new ArrayList<>(LoggerIndex_Beacon.size.getValue());
            for (LoggerIndex_Beacon e : LoggerIndex_Beacon.values()) {
                if (e == LoggerIndex_Beacon.size)
                    continue;
                result.add(e.getValue(), e.getName());
            }
            return result;
        }

        public static String getSourceType() {
            return "_st1000";
        }

        public static String createCsvHeader() {
            return getSourceType() + "," + String.join(";", getHeader());
        }

        public String getName() {
            return name();
        }

        public int getValue() {
            return ordinal();
        }
    }

    public enum LoggerIndex_Pedometer {
        NUMBER_OF_STEPS,
        DISTANCE,
        FLOORS_ASCENDED,
        FLOORS_DESCENDED,
        START_DATE,
        END_DATE,

        SIZE,
        ;

        public int getValue() {
            return this.ordinal();
        }
    }

    /**
     * Three-axis layout: X, Y, Z at columns 3 to 5 of a split row and TIMESTAMP at 6.
     */
    public enum LoggerIndex_XYZ {
        X,
        Y,
        Z,
        TIMESTAMP,

        SIZE,
        ;

        public int getValue() {
            return this.ordinal();
        }
    }

    public enum LoggerIndex_CLHeading {
        X,
        Y,
        Z,
        TRUE_HEADING,
        HEADING_ACCURACY,
        MAGNETIC_HEADING,
        TIMESTAMP,

        SIZE,
        ;

        public int getValue() {
            return this.ordinal();
        }
    }

    public enum LoggerIndex_Satellite {
        svid,
        constellation,
        dbHz,
        totalView,
        TIMESTAMP,

        SIZE,
        ;

        public int getValue() {
            return this.ordinal();
        }
    }

    /**
     * Names the three prefix columns addLog writes; readLogGroupedBatchId keys rows on BATCH_ID
     * (column 2).
     */
    public enum LoggerIndex_Header {
        TIMESTAMP,
        SOURCE_TYPE,
        BATCH_ID,

        SIZE,
        ;

        public int getValue() {
            return this.ordinal();
        }
    }

    /**
     * Moves lines out with one remove(0) at a time, so a line added meanwhile is either taken now
     * or left for the next commit. When nothing was taken, no folder or file is touched. Lines are
     * appended to getFileName(logName), each ending in "\n". On IOException the trace is printed
     * and the drained lines are lost, as they were already removed.
     */
    public void commit() {
        Logger.d("TraceLogger", "writing log.csv ...");
        List<String> tempLines = new ArrayList<>();
        while (!this.lines.isEmpty()) {
            tempLines.add(this.lines.remove(0));
        }
        if (!tempLines.isEmpty()) {
            File directory = new File(getFolder());
            // mkdir makes only the tracelog level, so the cache dir itself must already exist.
            if (!directory.exists())
                directory.mkdir();
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(getFileName(logName), true))) {
                writer.write(String.join("\n", tempLines) + "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For example, "abc" gives "<cacheDir>/tracelog/abc.csv".
     */
    public String getFileName(String fileNm) {
        return getFolder() + fileNm + ".csv";
    }

    public String getFolder() {
        return this.context.getCacheDir() + "/tracelog/";
    }

    public void initialized(Context context) {
        this.context = context;
    }

    /**
     * Returns rows whose column 1 equals the source's value, compared as text, so WIFI matches
     * "1". Rows with 3 or fewer fields are skipped. A missing file gives an empty list. The file is
     * the session's, which commit wrote.
     */
    public List<List<String>> readLog(String sessionId, Source source) {
        List<List<String>> result = new ArrayList<>();
        // Any name ending in "_" + sessionId + ".csv" matches. If several match, the first one
        // listFiles returns is read, and that order is unspecified.
        File[] files = new File(getFolder()).listFiles((dir, name) -> name.endsWith("_" + sessionId + ".csv"));
        if (files == null || files.length == 0) return result;
        try (FileInputStream fis = new FileInputStream(files[0])) {
            Scanner sc = new Scanner(fis);

            String line;
            while (sc.hasNextLine()) {
                line = sc.nextLine();

                // String.split drops trailing empty strings, so a row ending in empty fields comes
                // back shorter than its layout and can fail a converter's size check or index
                // read.
                final String[] splitedString = line.split(",");
                if (splitedString.length > COMMON_HEADER_SIZE) { // 3이하면 무시
                    if (Objects.equals(splitedString[1], String.valueOf(source.getValue()))) {
                        // Arrays.asList yields a fixed-size list backed by the split array.
                        result.add(Arrays.asList(splitedString));
                    }
                }
            }
            sc.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The first commit runs 5 s after start, then every 5 s on the Timer's own thread; while a
     * timer exists, a second start does nothing. Each commit uses logName as it is then.
     */
    public void start()
    {
        if (timer == null) {
            this.timer = new Timer();
            this.timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    TraceLogger.this.commit();
                }
            }, 5000L, 5000L);
        }
    }

    /**
     * Cancels the schedule without committing; buffered lines wait for the next explicit commit.
     */
    public void stop() {
        if (timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
    }
}
