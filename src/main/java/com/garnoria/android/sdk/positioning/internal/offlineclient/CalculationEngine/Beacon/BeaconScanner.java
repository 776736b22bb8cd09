/*
 * Contract for a beacon scan source: initiate it with a Context, start and stop scanning, and
 * register or remove callbacks that receive each batch of BeaconSignal results.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Beacon;

import android.content.Context;

import com.garnoria.android.sdk.positioning.internal.offlineclient.model.BeaconSignal;

import java.util.List;

public interface BeaconScanner {
  interface BeaconScanCallBack {
    void onScanResult(List<BeaconSignal> result);
  };

  boolean initiate(Context context);
  void startScan();
  void stopScan();
  void addScanCallback(BeaconScanCallBack callback);
  void removeScanCallback(BeaconScanCallBack callback);
}
