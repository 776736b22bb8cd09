/*
 * Writes each location fix as a size-prefixed FlatBuffers GeolocResult into a per-provider file,
 * such as gps.pipe or cellular.pipe, that a native LbsClient reader is set up to consume. initiate
 * prepares the file and raises the ready flag only when the native reader accepts the path and the
 * stream opens. Before that, onLocationResult returns without writing. Unlike the beacon pipe,
 * initiate catches only FileNotFoundException, so other failures propagate to the caller.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Geoloc;

import android.content.Context;
import android.location.Location;

import com.google.flatbuffers.FlatBufferBuilder;
import com.garnoria.android.sdk.positioning.R;
import com.garnoria.android.sdk.positioning.internal.model.Geoloc;
import com.garnoria.android.sdk.positioning.internal.model.GeolocResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import lbsclient.LbsClient;

public class GeolocResultPipe {

  private final String provider;
  private final FlatBufferBuilder builder = new FlatBufferBuilder();
  private final AtomicBoolean ready = new AtomicBoolean(false);
  private FileOutputStream outputStream;

  /**
   * Only the path reaches the native reader. Its result decides whether the writer is opened.
   */
  private boolean initNativePipeRead(String path, String provider, Object listener) {
    return LbsClient.pipeRead(path);
  }

  public GeolocResultPipe(String provider) {
    this.provider = provider;
  }

  public void initiate(Context context) {
    String fileName = context.getResources().getString(R.string.tmp_path);
    File dir = context.getDir(fileName, Context.MODE_PRIVATE);
    if (!dir.exists()) {
      dir.mkdirs();
    }

    // The provider name picks the file, so each source writes its own pipe. A stale file is
    // deleted first.
    File pipeFile = new File(dir + "/" + this.provider + ".pipe");
    if (pipeFile.exists()) {
      pipeFile.delete();
    }

    String pipeFilePath = pipeFile.toString();
    if (initNativePipeRead(pipeFilePath, this.provider, this)) {
      try {
        this.outputStream = new FileOutputStream(pipeFilePath);
        this.ready.set(true);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The one builder is cleared and reused for each fix, so calls must not overlap. Example
   * timestamp: an elapsed realtime of 5,000,000,000 ns becomes 5,000,000 µs.
   */
  public void onLocationResult(Location location) {
    if (!this.ready.get()) {
      return;
    }
    // One size-prefixed GeolocResult a fix, stamped in µs since boot like the Wi-Fi scans.
    builder.clear();
    GeolocResult.startGeolocResult(builder);
    GeolocResult.addGeoloc(builder, Geoloc.createGeoloc(builder, location.getLatitude(), location.getLongitude(), location.getAccuracy()));
    GeolocResult.addTimestamp(builder, location.getElapsedRealtimeNanos() / 1000);
    builder.finishSizePrefixed(GeolocResult.endGeolocResult(builder));
    try {
      outputStream.getChannel().write(builder.dataBuffer());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
