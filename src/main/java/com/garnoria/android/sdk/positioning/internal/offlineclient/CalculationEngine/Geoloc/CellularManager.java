/*
 * Supplies network-provider location fixes and GNSS satellite counts, either live from Android's
 * LocationManager or by replaying the current session's recorded traces when
 * LCLocationManagerImpl.usingMockData is set. initiate must be called before startScan. In live
 * mode it builds the listener and GNSS callback, and in both modes it opens a GeolocResultPipe
 * named cellular. Live fixes are appended to the cellular trace through TraceLoggerJNI and then
 * written to the pipe. Replayed fixes are written to the pipe on a schedule rebuilt from their
 * recorded timestamps, and replayed satellite entries update satelliteCount.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Geoloc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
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
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class CellularManager extends MockManager {

  public static final int MINIMUM_GPS_UPDATE_MILLIS = 500;
  private LocationManager locationManager;
  private LocationListener locationListener;
  private GnssStatus.Callback gnssCallback;
  private GeolocResultPipe resultPipe;
  private Context context;
  /**
   * Total satellites in the latest GNSS status or replayed satellite entry. It stays 0 until one
   * arrives.
   */
  private int satelliteCount = 0;
  private boolean includeAccuracy;

  public int getSatelliteCount() {
    return satelliteCount;
  }

  /**
   * The mock flag must not change between this call and startScan or stopScan, because the live
   * objects exist only when the flag was false here.
   */
  public void initiate(Context context, boolean includeAccuracy) {
    this.context = context;
    this.includeAccuracy = includeAccuracy;
    if (!LCLocationManagerImpl.usingMockData) {
      locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      locationListener = new CellularLocationListener();
      gnssCallback = new GnssStatus.Callback() {
        @Override
        public void onFirstFix(int ttffMillis) {
          super.onFirstFix(ttffMillis);
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
          super.onSatelliteStatusChanged(status);
          // The count covers every satellite in the status, whether or not it is used in the fix.
          satelliteCount = status.getSatelliteCount();
          logSatellites(status);
          Logger.d("satelliteCount", " satelliteCount: " + getSatelliteCount());
        }

        @Override
        public void onStarted() {
          super.onStarted();
        }

        @Override
        public void onStopped() {
          super.onStopped();
        }
      };
    }

    this.resultPipe = new GeolocResultPipe("cellular");
    this.resultPipe.initiate(context);
  }

  @SuppressLint("MissingPermission")
  public void startScan() {
    if (!LCLocationManagerImpl.usingMockData) {
      // Requests updates at most every 500 ms, with no minimum distance.
      locationManager.requestLocationUpdates(
        LocationManager.NETWORK_PROVIDER,
        MINIMUM_GPS_UPDATE_MILLIS, 0, locationListener
      );
      locationManager.registerGnssStatusCallback(gnssCallback);
    } else {
      // Each trace is replayed through MockManager.startMock under its own source.
      startMock(TraceLogger.Source.CELLULAR, this::replayCellularLog);
      startMock(TraceLogger.Source.SATELLITE, this::replaySatelliteLog);
    }
  }

  /**
   * In mock mode nothing is unregistered here. The replay loops end when mocking turns false or
   * their thread is interrupted.
   */
  public void stopScan() {
    if (!LCLocationManagerImpl.usingMockData) {
      locationManager.removeUpdates(locationListener);
      locationManager.unregisterGnssStatusCallback(gnssCallback);
    }
  }

  void replaySatelliteLog() {
    List<List<String>> satelliteLogs = TraceLoggerJNI.getInstance().readLog(LCLocationManagerImpl.sessionId.toString(), TraceLogger.Source.SATELLITE);
    long startTimestamp = 0;
    long offsetStart = 0;
    // Offsets are relative to the trace start. An entry is applied only when its offset differs
    // from the last applied one. Because the first comparison is against 0, an entry at offset 0
    // is skipped. Example: offsets 0, 0, 1000 apply only the third entry, which sets the count and
    // then sleeps 1000 ms.
    for (int index = 0; index < satelliteLogs.size() && mocking.get(); index++) {
      List<String> logs = satelliteLogs.get(index);
      long currentTimestamp = Long.parseLong(logs.get(0));
      offsetStart = currentTimestamp - TraceLoggerJNI.getInstance().getStartTimestamp();
      if(startTimestamp != offsetStart) {
        // subList throws if an entry has fewer than three fields; the satellite count in view is
        // read from the satellite fields after index 3 only when they reach it.
        List<String> satelliteLogString = logs.subList(TraceLogger.COMMON_HEADER_SIZE, logs.size());
        if (satelliteLogString.isEmpty() == false && satelliteLogString.size()>=4) {
          this.satelliteCount = Integer.parseInt(satelliteLogString.get(TraceLogger.LoggerIndex_Satellite.totalView.getValue()));
        }
        // The count is set before the pause, so it holds for the gap that follows. An interrupt
        // ends the replay.
        try {
          Thread.sleep(offsetStart - startTimestamp);
          startTimestamp = offsetStart;
        } catch (InterruptedException ignored) {
          break;
        }
      }
    }
  }

  /**
   * Only satellites used in the fix get a row, but each row carries the total in view. With 12 in
   * view and 5 used, five rows are written, each with totalView 12. The list is logged even when
   * it is empty.
   */
  private void logSatellites (GnssStatus status) {
    int satelliteCount = status.getSatelliteCount();

    ArrayList<String> logString = new ArrayList<>();
    for (int index = 0; index < status.getSatelliteCount(); index++) {
      if (status.usedInFix(index)) {

        String[] sat = new String[TraceLogger.LoggerIndex_Satellite.SIZE.getValue()];
        sat[TraceLogger.LoggerIndex_Satellite.svid.getValue()] = "" + status.getSvid(index);
        sat[TraceLogger.LoggerIndex_Satellite.constellation.getValue()] = "" + status.getConstellationType(index);
        sat[TraceLogger.LoggerIndex_Satellite.dbHz.getValue()] = "" + status.getCn0DbHz(index);
        sat[TraceLogger.LoggerIndex_Satellite.totalView.getValue()] = "" + satelliteCount;

        logString.add(String.join(",", sat));
      }
    }
    TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.SATELLITE, logString);
  }

  void replayCellularLog(){
    List<List<String>> cellularLogs = TraceLoggerJNI.getInstance().readLog(LCLocationManagerImpl.sessionId.toString(), TraceLogger.Source.CELLULAR);
    long startTimestamp = 0;
    for (int index = 0; index < cellularLogs.size() && mocking.get(); index++) {
      List<String> logs = cellularLogs.get(index);
      // Entries that fail to convert are skipped without sleeping or moving startTimestamp. The
      // next pause therefore covers the whole gap since the last delivered fix.
      Location mockLocation = TraceLogger.convertToLocation(logs, includeAccuracy);
      if (mockLocation != null) {
        try {
          long currentTimestamp = Long.parseLong(logs.get(0)) - TraceLoggerJNI.getInstance().getStartTimestamp();
          // Sleeps first and then delivers, so each fix reaches the pipe at its recorded offset
          // from the trace start.
          Thread.sleep(currentTimestamp - startTimestamp);
          this.resultPipe.onLocationResult(mockLocation);
          startTimestamp = currentTimestamp;
        } catch (InterruptedException ignored) {
          break;
        }
      }
    }
  }

  public class CellularLocationListener implements LocationListener {
    private CellularLocationListener() {}

    @Override
    public void onLocationChanged(Location location) {
      Log.v("CellularManager", "Got Celluar signal");
      // Fixes without coordinates are neither logged nor forwarded.
      if (Double.isNaN(location.getLatitude()) || Double.isNaN(location.getLongitude())) {
        return;
      }
      String[] event = new String[TraceLogger.LoggerIndex_Location.SIZE.getValue()];
      event[TraceLogger.LoggerIndex_Location.LATITUDE.getValue()] = "" + location.getLatitude();
      event[TraceLogger.LoggerIndex_Location.LONGITUDE.getValue()] = "" + location.getLongitude();
      event[TraceLogger.LoggerIndex_Location.ALTITUDE.getValue()] = "" + location.getAltitude();
      event[TraceLogger.LoggerIndex_Location.HORIZONTAL_ACCURACY.getValue()] = "" + location.getAccuracy();

      // Before API 26 there is no vertical accuracy, so the horizontal value is recorded in its
      // place.
      if (Build.VERSION.SDK_INT >= 26) {
        event[TraceLogger.LoggerIndex_Location.VERTICAL_ACCURACY.getValue()] = "" + location.getVerticalAccuracyMeters();
      } else {
        event[TraceLogger.LoggerIndex_Location.VERTICAL_ACCURACY.getValue()] = "" + location.getAccuracy();
      }

      event[TraceLogger.LoggerIndex_Location.COURSE.getValue()] = "" + location.getBearing();
      event[TraceLogger.LoggerIndex_Location.SPEED.getValue()] = "" + location.getSpeed();
      event[TraceLogger.LoggerIndex_Location.PROVIDER.getValue()] = "" + location.getProvider();
      event[TraceLogger.LoggerIndex_Location.IS_MOCK.getValue()] = MockManager.isMock(location) + "";
      // From API 33 the fix's own elapsed-realtime time is used. Earlier versions record the time
      // this callback runs.
      event[TraceLogger.LoggerIndex_Location.TIMESTAMP.getValue()] = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)? location.getElapsedRealtimeMillis() : SystemClock.elapsedRealtime()) + "";
      String logString = String.join(",", event);
      TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.CELLULAR, logString);

      // The pipe receives the Location object itself. The CSV row only feeds the trace.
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
