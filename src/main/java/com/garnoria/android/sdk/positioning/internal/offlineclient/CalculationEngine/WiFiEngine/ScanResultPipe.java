/*
 * Packs each scan batch into a size-prefixed FlatBuffers WifiScanResult and writes it to a
 * wifi.pipe file in an app-private directory for the native LbsClient to read. initiate removes
 * any old file and asks LbsClient.pipeRead to read that path. Only if that call returns true does
 * it open the output stream and set ready. Until then onScanResult drops every batch. One builder
 * is reused and cleared for each batch.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.WiFiEngine;

import android.content.Context;

import com.google.flatbuffers.FlatBufferBuilder;
import com.garnoria.android.sdk.positioning.R;
import com.garnoria.android.sdk.positioning.internal.model.ApStat;
import com.garnoria.android.sdk.positioning.internal.model.WifiScanResult;
import com.garnoria.android.sdk.positioning.internal.offlineclient.model.ApSignal;

import java.io.File;

import lbsclient.LbsClient;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScanResultPipe implements WifiScanner.ScanCallback {
    private final FlatBufferBuilder builder = new FlatBufferBuilder();
    /**
     * Set only after the stream has opened, so onScanResult never writes to a null stream.
     */
    private final AtomicBoolean ready = new AtomicBoolean( false);
    private FileOutputStream outputStream;

    /**
     * The positioning engine returns true once it has set up reading from the path.
     */
    private boolean initNativePipeRead( String pipePath, Object object) {
        return LbsClient.pipeRead(pipePath);
    }

    public void initiate(Context context) {
        File dir = context.getDir(context.getResources().getString(R.string.tmp_path), Context.MODE_PRIVATE);
        if( !dir.exists()) {
            dir.mkdirs();
        }
        File pipePath = new File( dir.toString() + "/wifi.pipe");
        // Removes a file left from an earlier run before the native side starts reading the path.
        if( pipePath.exists()) pipePath.delete();
        String pipe = pipePath.toString(); 

        if( initNativePipeRead( pipe, this)) {
            try {
                outputStream = new FileOutputStream(pipe);
                ready.set(true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onScanResult(List<ApSignal> scanResult) {
        if( !ready.get()) return;
        // Clearing resets the builder so each write holds only this batch.
        builder.clear();
        // ApStat entries are built inline inside the vector, so they must come between start and
        // endVector.
        WifiScanResult.startApStatsVector(builder, scanResult.size());
        long micSec = 0;
        for( ApSignal signal : scanResult) {
            long mac = WiFiUtils.BSSID2Long(signal.getApAddress());
            ApStat.createApStat(builder, mac, (float) signal.getRssi(), signal.getFrequency(), signal.getMicroTimestamp());
            // The batch timestamp is the newest AP timestamp: APs at 100 and 250 µs give 250.
            micSec = Math.max(micSec, signal.getMicroTimestamp());
        }
        // An empty batch, or one whose timestamps are all zero, writes nothing. The open vector is
        // dropped by the next clear.
        if( micSec > 0 ) {
            int apStats = builder.endVector();
            WifiScanResult.startWifiScanResult(builder);
            WifiScanResult.addApStats( builder, apStats);
            WifiScanResult.addTimestamp( builder, micSec);
            int wifiScanResult = WifiScanResult.endWifiScanResult( builder);
            // The size prefix lets the reader split back-to-back messages on the stream.
            builder.finishSizePrefixed(wifiScanResult);
            try {
                outputStream.getChannel().write( builder.dataBuffer());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }
}
