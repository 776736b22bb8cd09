/*
 * Supplies GPS-provider location fixes to a GeolocResultPipe named gps, either live from Android's
 * LocationManager or by replaying the session's recorded GPS trace when
 * LCLocationManagerImpl.usingMockData is set. initiate must run before startScan, and it creates
 * the LocationManager and listener regardless of the mock flag. Live fixes are appended to the GPS
 * trace through TraceLoggerJNI before they reach the pipe.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Geoloc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.garnoria.android.sdk.positioning.internal.LCLocationManagerImpl;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.MockManager;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLogger;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLoggerJNI;

import java.util.List;

public class GPSManager extends MockManager {

  /**
   * Minimum interval in ms between requested updates. Distance is not limited.
   */
  public static final int MINIMUM_GPS_UPDATE_MILLIS = 500;
  private LocationManager locationManager;
  private LocationListener locationListener;
  private GeolocResultPipe resultPipe;
  private boolean includeAccuracy;

  public void initiate(Context context, boolean includeAccuracy) {
    this.includeAccuracy = includeAccuracy;
    this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    this.locationListener = new GPSLocationListener();

    this.resultPipe = new GeolocResultPipe("gps");
    this.resultPipe.initiate(context);
  }

  @SuppressLint("MissingPermission")
  public void startScan() {
    if (LCLocationManagerImpl.usingMockData) {
      startMock(TraceLogger.Source.GPS, this::replayGpsLog);
    } else {
      locationManager.requestLocationUpdates(
        LocationManager.GPS_PROVIDER,
        MINIMUM_GPS_UPDATE_MILLIS, 0, locationListener
      );
    }
  }

  /**
   * Mock replay is not stopped here. It runs until mocking turns false, its thread is interrupted,
   * or a malformed entry ends it.
   */
  public void stopScan() {
    if (LCLocationManagerImpl.usingMockData) {
    } else {
      locationManager.removeUpdates(locationListener);
    }
  }

  private void replayGpsLog() {
    List<List<String>> gpsLogs = TraceLoggerJNI.getInstance().readLog(LCLocationManagerImpl.sessionId.toString(), TraceLogger.Source.GPS);
    long startTimestamp = 0;
    try {
      for (int index = 0; index < gpsLogs.size() && mocking.get(); index++) {
        List<String> logs = gpsLogs.get(index);
        long currentTimestamp = Long.parseLong(logs.get(0));
        currentTimestamp = currentTimestamp - TraceLoggerJNI.getInstance().getStartTimestamp();
        // Here each fix is delivered before the pause, and the pause covers the gap since the
        // previous delivered fix. Example: with offsets 0, 500, 1200, the first and second fixes
        // go out back to back, then 500 ms pass, the third goes out, and a 700 ms sleep follows.
        Location mockLocation = TraceLogger.convertToLocation(logs, includeAccuracy);
        if(mockLocation != null){
          this.resultPipe.onLocationResult(mockLocation);
          long duration = currentTimestamp - startTimestamp;
          try {
            // A zero or negative gap, from equal or out-of-order timestamps, skips the sleep.
            if (duration > 0) {
              Thread.sleep(duration);
            }
            startTimestamp = currentTimestamp;
          } catch (InterruptedException ex) {
            // Restores the interrupt flag so the code running this replay can still see it.
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
    } catch (Exception ignored) {
      // a malformed log entry ends the replay
    }
  }
  public class GPSLocationListener implements LocationListener {
    private GPSLocationListener() {}

    @Override
    public void onLocationChanged(Location location) {
      Log.v("GPSManager", "Got GPS signal");
      // Fixes without coordinates are neither logged nor forwarded.
      if (Double.isNaN(location.getLatitude()) || Double.isNaN(location.getLongitude())) {
        return;
      }
      String[] event = new String[TraceLogger.LoggerIndex_Location.SIZE.getValue()];
      event[TraceLogger.LoggerIndex_Location.LATITUDE.getValue()] = "" + location.getLatitude();
      event[TraceLogger.LoggerIndex_Location.LONGITUDE.getValue()] = "" + location.getLongitude();
      event[TraceLogger.LoggerIndex_Location.ALTITUDE.getValue()] = "" + location.getAltitude();
      event[TraceLogger.LoggerIndex_Location.HORIZONTAL_ACCURACY.getValue()] = "" + location.getAccuracy();

      // Vertical accuracy needs API 26. Earlier versions store the horizontal value in that
      // column.
      if (Build.VERSION.SDK_INT >= 26) {
        event[TraceLogger.LoggerIndex_Location.VERTICAL_ACCURACY.getValue()] = "" + location.getVerticalAccuracyMeters();
      } else {
        event[TraceLogger.LoggerIndex_Location.VERTICAL_ACCURACY.getValue()] = "" + location.getAccuracy();
      }

      event[TraceLogger.LoggerIndex_Location.COURSE.getValue()] = "" + location.getBearing();
      event[TraceLogger.LoggerIndex_Location.SPEED.getValue()] = "" + location.getSpeed();
      event[TraceLogger.LoggerIndex_Location.PROVIDER.getValue()] = "" + location.getProvider();
      event[TraceLogger.LoggerIndex_Location.IS_MOCK.getValue()] = MockManager.isMock(location) + "";
      // API 33 and up use the fix's own elapsed-realtime time. Earlier versions use the time the
      // callback runs.
      event[TraceLogger.LoggerIndex_Location.TIMESTAMP.getValue()] = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)? location.getElapsedRealtimeMillis() : SystemClock.elapsedRealtime()) + "";
      String logString = String.join(",", event);
      TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.GPS, logString);

      resultPipe.onLocationResult(location);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }
  }
}
