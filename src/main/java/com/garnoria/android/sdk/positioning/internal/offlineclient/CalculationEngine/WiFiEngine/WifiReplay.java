/*
 * Replays logged WiFi scans from a tab-separated text source at a content URI. Each line starts
 * with a timestamp and ends with a JSON sample. All work runs on one handler thread.
 * iterateRecords reads a line, parses its APs into currentSignals and posts PostSignal after a
 * delay that matches the gap between logged timestamps. PostSignal delivers that batch to the
 * callbacks and calls iterateRecords again, so the loop keeps going and goes back to the first
 * line at end of input. initiate must succeed before startPeriodicScan.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.WiFiEngine;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.Log;
import android.widget.Toast;

import com.garnoria.android.sdk.positioning.internal.offlineclient.model.ApSignal;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WifiReplay implements WifiScanner {
    private Uri uri;
    private ContentResolver contentResolver = null;
    private BufferedReader reader;
    private HandlerThread replayThread;
    Handler replayHandler;
    private Set<ScanCallback> callbacks = new HashSet<>();
    private boolean include5GHz = true;
    /**
     * The logged timestamp of the last line read, used to find the gap to the next line.
     */
    private long previousSampleTime = -1;
    /**
     * The elapsedRealtime target for posting the current batch. A value of -1 makes the next line
     * start 500 ms from now.
     */
    private long nextSampleTime = -1;
    /**
     * Written by iterateRecords and read by PostSignal. Both run on the replay thread, so each
     * post delivers the batch parsed just before it.
     */
    private List<ApSignal> currentSignals = null;
    private PostSignal postSignal = null;

    public class PostSignal implements Runnable {
        @Override
        public void run() {
            for (ScanCallback callback : callbacks) {
                callback.onScanResult(currentSignals);
            }
            try {
                iterateRecords();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    public enum Type {
        String, Boolean, Double, Long, Int
    }

    /**
     * A field's index is both its bit in the masks and its position in FIELD_TYPES, so the two
     * lists must stay in step.
     */
    private static List<String> FIELD_NAMES = Arrays.asList("mac", "name", "capab", "dbm", "freq", "elap_ts", "seenago");
    private static List<Type> FIELD_TYPES = Arrays.asList(
            Type.String,
            Type.String,
            Type.String,
            Type.Double,
            Type.Int,
            Type.Long,
            Type.Int
    );
    /**
     * The bits of mac, name, capab, dbm, freq and elap_ts (0 to 5) give 63.
     */
    private static int FULL_FIELD_MASK =
            1 << FIELD_NAMES.indexOf("mac") |
            1 << FIELD_NAMES.indexOf("name") |
            1 << FIELD_NAMES.indexOf("capab") |
            1 << FIELD_NAMES.indexOf("dbm") |
            1 << FIELD_NAMES.indexOf("freq") |
            1 << FIELD_NAMES.indexOf("elap_ts");
    /**
     * The bits 0, 1, 3, 4 and 6 give 1+2+8+16+64 = 91.
     */
    private static int SEEN_AGO_FIELD_MASK =
            1 << FIELD_NAMES.indexOf("mac") |
            1 << FIELD_NAMES.indexOf("name") |
            1 << FIELD_NAMES.indexOf("dbm") |
            1 << FIELD_NAMES.indexOf("freq") |
            1 << FIELD_NAMES.indexOf("seenago");

    private void iterateRecords() throws IOException {
        // Schedule next sample
        String line = reader.readLine();
        // At end of input the source is reopened and timing restarts, so the replay loops.
        if( line == null) {
            try {
                reader.close();
                reader = new BufferedReader(new InputStreamReader(contentResolver.openInputStream(uri)));
                nextSampleTime = -1;
                line = reader.readLine();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            // If the input is empty the loop stops, because nothing is posted.
            if( line == null) return;
        }
        String[] tokens = line.split("\t");
        long timestamp = Long.parseLong(tokens[0]);

        // Example: the first line has timestamp 10000 at elapsedRealtime 2000, so the post is at
        // 2500. A next line of 10300 is posted at 2800, which assumes log timestamps are in
        // milliseconds.
        nextSampleTime = ( nextSampleTime > 0) ?
                nextSampleTime + timestamp - previousSampleTime :
                SystemClock.elapsedRealtime() + 500;
        previousSampleTime = timestamp;

        JsonReader sample = new JsonReader( new StringReader( tokens[tokens.length-1]));

        currentSignals = Collections.emptyList();
        // The JSON is either a bare array of APs or an object whose "samples" field holds that
        // array. Any other form gives an empty batch.
        switch( sample.peek()) {
            case BEGIN_ARRAY:
                currentSignals = parseSamples(sample, nextSampleTime, timestamp);
                break;
            case BEGIN_OBJECT:
                sample.beginObject();
                while( sample.hasNext()) {
                    if( sample.nextName().equals("samples")) {
                        currentSignals = parseSamples(sample, nextSampleTime, timestamp);
                    } else {
                        sample.skipValue();
                    }
                }
                break;
            default:
                break;
        }

        // The delay can be negative when the thread falls behind. Handler then runs the post as
        // soon as it can.
        long delay = nextSampleTime - SystemClock.elapsedRealtime();
        Log.d("WifiReplay", String.format("iterateRecords: next wifi sample after %d ms", delay));
        replayHandler.postDelayed( postSignal, delay);
    }

    /**
     * Each AP object becomes a name-to-value map and a bit mask of the known fields it has.
     * Unknown fields are skipped. Only an exact match with one of the two masks is kept, so an AP
     * with both elap_ts and seenago, or with no name, is dropped.
     */
    private List<ApSignal> parseSamples(JsonReader sample, long nextSampleTime, long timestamp) throws IOException {
        List<ApSignal> apSignals = new LinkedList<>();
        sample.beginArray();
        while( sample.hasNext()) {
            sample.beginObject();
            Map<String, Object> fieldValues = new HashMap<>();
            int fieldMask = 0;
            while( sample.hasNext()) {
                int fieldIndex;
                String fieldName = sample.nextName();
                if( (fieldIndex = FIELD_NAMES.indexOf(fieldName)) < 0) {
                    sample.skipValue();
                    continue;
                }
                switch( FIELD_TYPES.get( fieldIndex)) {
                    case Int:
                        fieldValues.put(fieldName, sample.nextInt());
                        break;
                    case Boolean:
                        fieldValues.put(fieldName, sample.nextBoolean());
                        break;
                    case Double:
                        fieldValues.put(fieldName, sample.nextDouble());
                        break;
                    case Long:
                        fieldValues.put(fieldName, sample.nextLong());
                        break;
                    case String:
                        fieldValues.put(fieldName, sample.nextString());
                        break;
                    default:
                        break;
                }
                fieldMask |= (1 << fieldIndex);
            }
            sample.endObject();
            if( fieldMask == FULL_FIELD_MASK) {
                apSignals.add(new ApSignal(
                        WiFiUtils.uniformApAddress((String) fieldValues.get("mac")),
                        (double) fieldValues.get("dbm"),
                        (nextSampleTime + timestamp - (long) fieldValues.get("elap_ts")) * 1000,
                        (int) fieldValues.get("freq")));
            } else if( fieldMask == SEEN_AGO_FIELD_MASK) {
                apSignals.add(new ApSignal(
                        WiFiUtils.uniformApAddress((String) fieldValues.get("mac")),
                        (double) fieldValues.get("dbm"),
                        (nextSampleTime - (int) fieldValues.get("seenago")) * 1000,
                        (int) fieldValues.get("freq")));
            }
        }

        return apSignals;
    }

    public WifiReplay( Uri uri) {
        this.uri = uri;
    }

    @Override
    public void addScanCallback(ScanCallback callback) {
        callbacks.add( callback);
    }

    /**
     * The handler thread starts before the input is checked. A missing resolver or a failed open
     * shows a Toast and returns false.
     */
    @Override
    public boolean initiate(Context context, ScanOptions options) {
        include5GHz = (options.ordinal() & ScanOptions.SCAN_2GHZ_ONLY.ordinal()) == 0;
        replayThread = new HandlerThread("WifiReplayThread");
        replayThread.start();
        replayHandler = new Handler( replayThread.getLooper());
        postSignal = new PostSignal();
        if( (contentResolver = context.getContentResolver()) == null) {
            Toast.makeText( context,"Cannot get Content Resolver for " + uri.toString(), Toast.LENGTH_LONG).show();
            return false;
        }
        try {
            reader = new BufferedReader(new InputStreamReader(contentResolver.openInputStream(uri)));
        } catch (FileNotFoundException e) {
            Toast.makeText( context,"Cannot read " + uri.toString() + " for replay", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void pause() {

    }

    @Override
    public void removeScanCallback(ScanCallback callback) {
        callbacks.remove( callback);
    }

    @Override
    public void scheduleScan() {

    }

    @Override
    public void startPeriodicScan() {
        // Only the first line is read here. Its batch goes out when PostSignal runs, and that run
        // reads the line after it.
        replayHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    iterateRecords();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        });
    }

    @Override
    public void stopPeriodicScan() {

    }
}
