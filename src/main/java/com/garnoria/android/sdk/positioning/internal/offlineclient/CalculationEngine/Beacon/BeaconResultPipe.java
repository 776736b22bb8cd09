/*
 * Serializes batches of beacon signals into size-prefixed FlatBuffers BeaconScanResult messages
 * and streams them into a file that a native LbsClient reader is set up to consume. initiate must
 * run first. It prepares the pipe file and sets the ready flag only when the native side accepts
 * the path and the output stream opens. Until then onScanResult drops every batch. The single
 * builder field is cleared and refilled on each call, so two calls must not overlap.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Beacon;

import android.content.Context;
import android.util.Log;

import com.google.flatbuffers.FlatBufferBuilder;
import com.garnoria.android.sdk.positioning.R;
import com.garnoria.android.sdk.positioning.internal.model.BeaconScanResult;
import com.garnoria.android.sdk.positioning.internal.model.BeaconStat;
import com.garnoria.android.sdk.positioning.internal.offlineclient.model.BeaconSignal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import lbsclient.LbsClient;

public class BeaconResultPipe implements BeaconScanner.BeaconScanCallBack {

  private final String tag = "BeaconResultPipe";
  private final FlatBufferBuilder builder = new FlatBufferBuilder();
  private final AtomicBoolean ready = new AtomicBoolean(false);
  private FileOutputStream outputStream;

  /**
   * Only the path reaches the native reader. Its boolean result decides whether initiate opens the
   * writing side.
   */
  private boolean initNativePipeRead(String path, Object listener) {
    return LbsClient.pipeRead(path);
  }

  public void initiate(Context context) {
    String fileName = context.getResources().getString(R.string.tmp_path);
    File dir = context.getDir(fileName, Context.MODE_PRIVATE);
    if (!dir.exists()) {
      dir.mkdirs();
    }

    try {
      // A leftover file from an earlier run is deleted so the native reader starts on a fresh
      // path. FileOutputStream then creates the file again when it opens.
      File pipeFile = new File(dir + "/beacon.pipe");
      if (pipeFile.exists()) {
        pipeFile.delete();
      }

      String pipeFilePath = pipeFile.toString();
      if (initNativePipeRead(pipeFilePath, this)) {
        try {
          this.outputStream = new FileOutputStream(pipeFilePath);
          this.ready.set(true);
          Log.v(this.tag, "Init successfully");

        } catch (FileNotFoundException e) {
          e.printStackTrace();
          Log.v(this.tag, "Init not success");
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onScanResult(List<BeaconSignal> signals) {
    if (!this.ready.get()) {
      return;
    }

    builder.clear();
    BeaconScanResult.startBeaconStatsVector(builder, signals.size());

    // The message timestamp is the newest signal timestamp in the batch. An empty batch yields an
    // empty vector with timestamp 0.
    long lastTimestamp = 0;
    for (BeaconSignal signal : signals) {
      // The UUID string is split into its two 64-bit halves for the record. A malformed string
      // throws IllegalArgumentException out of this method before anything is written.
      UUID uuid = UUID.fromString(signal.getUuid());
      long uuidLow = uuid.getLeastSignificantBits();
      long uuidHigh = uuid.getMostSignificantBits();
      double rssi = signal.getRssi();
      int major = signal.getMajor();
      int minor = signal.getMinor();
      long timestamp = signal.getTimestamp();

      lastTimestamp = Math.max(lastTimestamp, timestamp);

      BeaconStat.createBeaconStat(
          builder, uuidLow, uuidHigh, major, minor, (float) rssi, timestamp
      );
    }

    // close the beacon stats vector by writing its element count
    int vector = builder.endVector();
    BeaconScanResult.startBeaconScanResult(builder);
    BeaconScanResult.addBeaconStats(builder, vector);
    BeaconScanResult.addTimestamp(builder, lastTimestamp);
    int beaconScanResult = BeaconScanResult.endBeaconScanResult(builder);
    // The buffer is size-prefixed, so each message written to the file carries its own length.
    builder.finishSizePrefixed(beaconScanResult);

    // A write failure is logged and that batch is lost. ready stays true, so the next batch is
    // written again normally.
    try {
      FileChannel channel = this.outputStream.getChannel();
      channel.write(builder.dataBuffer());

    } catch (Exception e){
      e.printStackTrace();
      Log.v("BeaconScanResultPipe", "Error occur when writing the file");
    }
  }
}
