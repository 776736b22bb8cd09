/*
 * Runs periodic WiFi scans on a background handler thread and turns each set of results into AP
 * signals for every registered callback; in mock mode it instead replays scans recorded in the
 * trace log. initiate must run first, because it creates the WifiManager, the handler thread, the
 * scanning flag and the 5 GHz choice that the other methods use. startPeriodicScan registers a
 * receiver for scan-result broadcasts and posts the first startScan. Each broadcast schedules the
 * next scan while scanning is set, logs every AP that passes the RSSI filter and forwards the
 * converted signals. stopPeriodicScan clears the flag, unregisters the receiver and removes any
 * pending scan.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.WiFiEngine;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.garnoria.android.sdk.positioning.internal.LCLocationManagerImpl;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.MockManager;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLogger;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLogger.LoggerIndex_Header;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLogger.LoggerIndex_Wifi;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLoggerJNI;
import com.garnoria.android.sdk.positioning.internal.offlineclient.model.ApSignal;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Settings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Implementation to scan WiFi broadcasts for APs.
 */
public class AWifiScanner extends MockManager implements WifiScanner {
    private Context context;
    private WifiManager wifiManager;
    private HandlerThread scanThread;
    private Handler scanHandler;
    /**
     * Created in initiate. stopPeriodicScan clears it, so the next broadcast stops rescheduling
     * and the scan loop ends.
     */
    private AtomicBoolean scanning;
    /**
     * Delay between a result broadcast and the next startScan. initiate fixes it at 5000 ms.
     */
    private long scanIntervalMs;

    /**
     * A HashSet, so adding the same callback twice still delivers each batch to it once.
     */
    private final Set<ScanCallback> callbacks = new HashSet<>();
    private boolean include5GHz = true;
    private long lastScanTimestamp = -1;

    /**
     * Runs on scanHandler's thread and only asks for a scan. The results come back through
     * scanResultReceiver.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            wifiManager.startScan();
        }
    };

    private final BroadcastReceiver scanResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The next scan is scheduled before any processing, so an exception later in this
            // method does not break the periodic loop.
            if( scanning.get()) scanHandler.postDelayed(scanRunnable, scanIntervalMs);

            List<ApSignal> scanResult = new LinkedList<>();
            // Without fine location permission nothing is logged and no callback is called for
            // this broadcast.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                ArrayList<String> logRecords = new ArrayList<>();
                for (ScanResult ap : wifiManager.getScanResults()) {
                    // Filter by rssi
                    if (ap.level < Settings.EngineSetting.wifi_rssi_filter) {
                        continue;
                    }
                    // One string per logger column, joined with commas, gives one trace line per
                    // AP that passes the RSSI filter.
                    String[] record = new String[LoggerIndex_Wifi.size.getValue()];
                    record[LoggerIndex_Wifi.BSSID.getValue()] = ap.BSSID;
                    record[LoggerIndex_Wifi.SSID.getValue()] = ap.SSID;
                    record[LoggerIndex_Wifi.level.getValue()] = "" + ap.level;
                    record[LoggerIndex_Wifi.frequency.getValue()] = "" + ap.frequency;
                    record[LoggerIndex_Wifi.centerFreq0.getValue()] = "" + ap.centerFreq0;
                    record[LoggerIndex_Wifi.centerFreq1.getValue()] = "" + ap.centerFreq1;
                    record[LoggerIndex_Wifi.capabilities.getValue()] = "" + ap.capabilities;
                    // getWifiStandard exists only from API 30 (R). Older devices log the
                    // unknown-standard constant.
                    record[LoggerIndex_Wifi.standard.getValue()] = "" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ap.getWifiStandard() : ScanResult.WIFI_STANDARD_UNKNOWN);
                    record[LoggerIndex_Wifi.channelWidth.getValue()] = "" + ap.channelWidth;
                    // Scans are throttled from API 28 on, which is also where this can be asked.
                    record[LoggerIndex_Wifi.scanThrottle.getValue()] = "" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && wifiManager.isScanThrottleEnabled());
                    record[LoggerIndex_Wifi.timestamp.getValue()] = "" + ap.timestamp;
                    logRecords.add(String.join(",", record));
                    // The 5 GHz filter runs after logging, so the trace keeps every AP while
                    // callbacks do not. Frequency is in MHz: 5180 is dropped when include5GHz is
                    // false, and 2412 is kept.
                    if (!include5GHz && ap.frequency >= 5000) continue;
                    String address = WiFiUtils.uniformApAddress(ap.BSSID);
                    scanResult.add(new ApSignal(address, ap.level, ap.timestamp, ap.frequency));
                }
                // The batch is logged even when it is empty.
                TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.WIFI, logRecords);

                // Callbacks get the list even when it is empty.
                for (ScanCallback callback : callbacks) {
                    callback.onScanResult(scanResult);

                }
            }
        }
    };

    /**
     * Sorts the logged batches by numeric batch id and sleeps between them, so callbacks see the
     * original spacing. With offset-corrected timestamps 1000 and 6000, it waits 1000 ms from zero
     * and then 5000 ms more.
     */
    private void replayLoggedScans() {

        Map<String, List<List<String>>> scans = TraceLoggerJNI.getInstance().readLogGroupedBatchId(LCLocationManagerImpl.sessionId, TraceLogger.Source.WIFI);
        if( scans == null || scans.isEmpty()) return;

        try {
            long timestamp = 0;
            // Replay the logged batches in order of their batch id
            for( String index : scans.keySet().stream().sorted(Comparator.comparingInt(new StringToIntParser())).collect(Collectors.toList())) {
                List<List<String>> scan = scans.get(index);
                if( scan.isEmpty()) continue;
                // Convert timestamp format and remove start offset
                long unixTimestamp = Long.parseLong(scan.stream()
                        .findFirst()
                        .get()
                        .get(LoggerIndex_Header.TIMESTAMP.getValue())) - TraceLoggerJNI.getInstance().getStartTimestamp();
                // Reads the AP timestamp from the first row. Its column sits after the header
                // columns, hence the header size plus the WiFi index.
                long age = Long.parseLong(scan.stream()
                        .findFirst()
                        .get()
                        .get(LoggerIndex_Header.SIZE.getValue() + LoggerIndex_Wifi.timestamp.getValue()));
                // A delay of zero or less means the batch is sent at once.
                long delay = unixTimestamp - timestamp;
                if( delay > 0) {
                    try {
                        Thread.sleep( delay);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                List<ApSignal> scanResult = new LinkedList<>();
                // The boot time is divided by 1000 before each row is converted with it.
                long deviceBootTime = (TraceLoggerJNI.getInstance().getDeviceBootTime()/1000);
                scan.forEach(ap -> scanResult.add(TraceLogger.convertToApSignal(ap, deviceBootTime, age)));

                for (ScanCallback callback : callbacks) {
                    callback.onScanResult(scanResult);
                }
                // The next delay is measured from this batch's time.
                timestamp = unixTimestamp;
            }
        } catch( Exception e) {
            // Do nothing
        }
    }

    @Override
    public void stopPeriodicScan() {
        // In mock mode this returns at once, so it never touches the receiver or the handler.
        if( LCLocationManagerImpl.usingMockData) return;
        scanning.set(false);
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver was never
            // registered, for example when stop comes before start.
            context.unregisterReceiver(scanResultReceiver);
        } catch (IllegalArgumentException e) {
            // receiver is already unregistered
        }
        // Removes a scan that was posted but has not run yet.
        scanHandler.removeCallbacks( scanRunnable);
    }

    @Override
    public void addScanCallback(ScanCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public boolean initiate(Context context, ScanOptions options) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.context = context;
        this.scanThread = new HandlerThread( "AWifiScanner");
        scanThread.start();
        this.scanHandler = new Handler( scanThread.getLooper());
        scanning = new AtomicBoolean( false);
        // 5 GHz stays on unless the options' ordinal shares a bit with SCAN_2GHZ_ONLY's ordinal.
        include5GHz = (options.ordinal() & ScanOptions.SCAN_2GHZ_ONLY.ordinal()) == 0;

        scanIntervalMs = 5000;

        return true;
    }

    @Override
    public void pause() {

    }

    @Override
    public void removeScanCallback(ScanCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void scheduleScan() {
    }

    @Override
    public void startPeriodicScan() {
        if (LCLocationManagerImpl.usingMockData) {
            // Mock mode hands the log replay to startMock and registers no receiver.
            startMock(TraceLogger.Source.WIFI, () -> replayLoggedScans());
            return;
        }
        scanning.set( true);
        // The receiver is registered before the first scan is posted, so that scan's broadcast is
        // not missed.
        context.registerReceiver(scanResultReceiver , new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        scanHandler.post( scanRunnable);

    }
}
