/*
 * Replays a recorded sensor log from a content URI into a pipe file that LbsClient reads natively,
 * writing size-prefixed FlatBuffers Sensor3DRecord messages. initiate sets up a handler thread,
 * the pipe file, the native reader, the output stream and the input reader; start then posts the
 * first batch to that thread. Each batch reads 100 tab-separated lines, takes three "vals" numbers
 * from the last JSON column and gives each record a target elapsedRealtime derived from the gaps
 * between logged timestamps. PostValue writes all 100 records once the first target time arrives,
 * then reads the next batch, and reaching the end of the data reopens the URI, so the replay
 * loops.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.PDR;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.JsonReader;
import android.widget.Toast;

import com.google.flatbuffers.FlatBufferBuilder;
import com.garnoria.android.sdk.positioning.R;
import com.garnoria.android.sdk.positioning.internal.offlineclient.model.Sensor3DRecord;
import com.garnoria.android.sdk.positioning.internal.offlineclient.model.Vec3;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.concurrent.atomic.AtomicBoolean;

import lbsclient.LbsClient;

public class SensorDataReplayPipe {
    private HandlerThread handlerThread;
    private BufferedReader reader;
    private Handler handler;
    private int pipeId;
    private String pipeFilePath;
    private FileOutputStream pipeOutput;
    private Uri dataUri;
    private ContentResolver contentResolver = null;
    /**
     * lastTimestamp holds the previous logged timestamp, and nextUpdateTime holds the scheduled
     * elapsedRealtime of the current record; -1 starts a new timeline.
     */
    private long lastTimestamp = -1, nextUpdateTime = -1;
    private PostValue postValue = new PostValue();
    /**
     * Parallel batch buffers, reused for each batch. Both iterateRecords and PostValue touch them,
     * and both run on the handler thread.
     */
    private double[][] values = new double[100][3];
    private long[] timestamps = new long[100];
    private FlatBufferBuilder builder = new FlatBufferBuilder();
    private AtomicBoolean pipeReady = new AtomicBoolean(false);

    private void iterateRecords() throws IOException {
        for (int i = 0; i < values.length; i++) {
            String str = reader.readLine();
            if (str==null) {
                // End of data: restart the replay from the beginning
                try {
                    // Reopens the URI and resets the schedule, so the first record of the new pass
                    // is placed 500 ms from now.
                    reader.close();
                    reader = new BufferedReader(new InputStreamReader(contentResolver.openInputStream(dataUri)));
                    nextUpdateTime = -1;
                    str = reader.readLine();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }

                // An empty source ends the chain here without posting, and replay stops.
                if (str == null)
                    return;
            }

            String[] splitted = str.split("\t");
            // The first column is the logged timestamp. Gaps between timestamps are added directly
            // to elapsedRealtime, so they count as milliseconds.
            long timestamp = Long.parseLong(splitted[0]);

            // Example: the first record ever is scheduled at now + 500. Logged timestamps 2000
            // then 2020 then place the next record 20 ms after the previous one.
            nextUpdateTime = nextUpdateTime > 0 ?
                nextUpdateTime + timestamp - lastTimestamp: android.os.SystemClock.elapsedRealtime() + 500;
            lastTimestamp = timestamp;

            JsonReader jsonReader = new JsonReader(new StringReader(splitted[splitted.length-1]));
            // Only an object column is parsed. Anything else leaves values[i] with its previous
            // contents, which are zeros in the first batch.
            switch (jsonReader.peek()) {
                case BEGIN_OBJECT :
                    jsonReader.beginObject();
                    parseVals(jsonReader, values[i]);
                    break;
                default:
                    break;
            }

            timestamps[i] = nextUpdateTime;
        }

        // The delay runs to the first record's time only, and all 100 records are written together
        // then. Spacing inside a batch survives only in their timestamp fields.
        long update_after_ms = timestamps[0] - android.os.SystemClock.elapsedRealtime();
        Logger.d("SensorDataReplayPipe", String.format("iterateRecords: next update after %d ms", update_after_ms));
        handler.postDelayed(postValue, update_after_ms);
    }

    private void parseVals(JsonReader jsonReader, double[] values) throws IOException {
        while (jsonReader.hasNext()) {
            String nextName = jsonReader.nextName();
            // Takes the first three numbers of "vals" and skips any further ones, as well as every
            // other key. An array with fewer than three numbers throws.
            if (nextName.equals("vals")){
                jsonReader.beginArray();
                values[0] = jsonReader.nextDouble();
                values[1] = jsonReader.nextDouble();
                values[2] = jsonReader.nextDouble();
                while (jsonReader.hasNext())
                    jsonReader.skipValue();
                jsonReader.endArray();
            }
            else
                jsonReader.skipValue();
        }
    }

    /**
     * The boolean result from LbsClient.pipeRead decides whether initiate goes on to open the pipe
     * for writing.
     */
    private boolean initNativePipeRead(String pipePathName, int pipeId, Object thiz) {
        return LbsClient.pipeRead(pipePathName);
    }

    public class PostValue implements Runnable {
        @Override
        public void run() {
            for (int i = 0; i < values.length; i++) {
                // The builder is cleared and reused for each record, and the size prefix lets the
                // native reader split the stream into messages.
                builder.clear();
                Sensor3DRecord.startSensor3DRecord(builder);
                Sensor3DRecord.addTimestamp(builder, timestamps[i]);
                int offset = Vec3.createVec3(builder, values[i][0], values[i][1], values[i][2]);
                Sensor3DRecord.addValue(builder, offset);
                int root = Sensor3DRecord.endSensor3DRecord(builder);

                builder.finishSizePrefixed(root);
                try {
                    pipeOutput.getChannel().write(builder.dataBuffer());
                    pipeOutput.flush();
                } catch (IOException e) {
                    // A failed write is printed and the loop moves on to the next record.
                    e.printStackTrace();
                }
            }

            try {
                // Reading the next batch here is what keeps the replay going: each run schedules
                // the next one.
                iterateRecords();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public SensorDataReplayPipe(int pipeId, Uri dataUri) {
        this.pipeId = pipeId;
        this.dataUri = dataUri;
    }

    /**
     * The stale pipe file is deleted before the native reader is set up on the path, and only then
     * opened for writing. Returns false when native setup, opening the pipe output, the content
     * resolver or the URI fails.
     */
    public boolean initiate(Context context) {
        Logger.d("SensorDataReplayPipe", "init");

        handlerThread = new HandlerThread("SensorDataReplayPipe-" + Integer.toString(pipeId));
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // The directory name comes from a string resource and is private to the app.
        File pipePath = context.getDir(context.getResources().getString(R.string.tmp_path), Context.MODE_PRIVATE);
        if (!pipePath.exists()) {
            pipePath.mkdirs();
        }

        // The pipe file is named after the pipe id, so pipe 3 uses "3.pipe" inside that directory.
        pipePath = new File(pipePath.toString() + "/" + pipeId + ".pipe");
        if (pipePath.exists()) {
            pipePath.delete();
        }
        pipeFilePath = pipePath.toString();

        if (!initNativePipeRead(pipeFilePath, pipeId, this))
            return false;

        try {
            Logger.d("SensorDataReplayPipe", "init native");
            pipeOutput = new FileOutputStream(pipeFilePath);
            pipeReady.set(true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            Toast.makeText(context, "Cannot get Content Resolver for " + dataUri.toString(), Toast.LENGTH_LONG).show();
            return false;
        }

        try {
            reader = new BufferedReader(new InputStreamReader(contentResolver.openInputStream(dataUri)));

        } catch (FileNotFoundException e) {
            Toast.makeText(context, "Cannot read " + dataUri.toString() + " for replay", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Must follow an initiate that returned true, because iterateRecords needs the reader and pipe
     * output that initiate opens.
     */
    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    iterateRecords();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
