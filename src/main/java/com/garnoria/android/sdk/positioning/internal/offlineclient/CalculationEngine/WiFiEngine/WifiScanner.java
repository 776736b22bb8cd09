package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.WiFiEngine;

import android.content.Context;

import com.garnoria.android.sdk.positioning.internal.offlineclient.model.ApSignal;

import java.util.List;

/**
 * WifiScanner interface specifies the basic functionality required for a Wifi Scanner
 */
public interface WifiScanner {

    /**
     * Passed only to initiate. The interface offers no other way to change the option later, so
     * changing it means calling initiate again.
     */
    enum ScanOptions { DEFAULT, SCAN_2GHZ_ONLY }

    /**
     * initiate the scanner
     * @param ctx the context
     * @param options the scan options
     * @return initiation result
     */
    boolean initiate(Context ctx, ScanOptions options);

    /**
     * Use scheduleScan for non-periodic (single) scan
     */
    void scheduleScan();

    /**
     * start a periodic scan
     */
    void startPeriodicScan();

    /**
     * stop the periodic scan
     */
    void stopPeriodicScan();

    /**
     * pause the scanner
     */
    void pause();

    /**
     * register ScanCallback to WifiScanner.
     * @param cb ScanCallback
     */
    void addScanCallback(ScanCallback cb);

    /**
     * remove ScanCallback from WifiScanner.
     * @param cb ScanCallback
     */
    void removeScanCallback(ScanCallback cb);


    /**
     * The callback that receives the scan results of a WifiScanner.
     */
    interface ScanCallback {

        /**
         * receives scan results as a List of ApSignals
         * @param scanResults the list of ap signals.
         */
        void onScanResult(List<ApSignal> scanResults);
    }
}
