/*
 * Sits between a beacon scan source and its consumers. It keeps only signals younger than
 * windowMs, remembers the latest signal per MAC address, and forwards the surviving list to every
 * registered callback. It forwards only when a batch brings a signal not seen before. Signal
 * timestamps are treated as nanoseconds and compared with SystemClock.elapsedRealtime in
 * milliseconds.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Beacon;

import android.os.SystemClock;
import android.util.Log;

import com.garnoria.android.sdk.positioning.internal.offlineclient.model.BeaconSignal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class BeaconSmoothFilter implements BeaconScanner.BeaconScanCallBack {

  /**
   * Latest signal per MAC. It tells new signals from repeats and is pruned on every call.
   */
  private HashMap<String, BeaconSignal> signalsByMac = new HashMap<>();

  private List<BeaconScanner.BeaconScanCallBack> callbacks = new LinkedList<>();

  private int windowMs;

  /**
   * Reused for every batch. Callbacks get this same list, which is cleared at the start of the
   * next call, so a callback must copy it to keep it.
   */
  private List<BeaconSignal> filteredSignals = new LinkedList<>();

  public BeaconSmoothFilter(int windowMs) {
    this.windowMs = windowMs;
  }

  public void addScanCallback(BeaconScanner.BeaconScanCallBack callback) {
    if (!callbacks.contains(callback)) {
      callbacks.add(callback);
    }
  }

  @Override
  public void onScanResult(List<BeaconSignal> result) {
    long now = SystemClock.elapsedRealtime();
    filteredSignals.clear();

    boolean isNewSignal = false;

    for (ListIterator<BeaconSignal> iterator = result.listIterator(); iterator
        .hasNext(); ) {

      BeaconSignal signal = iterator.next();
      // Example with windowMs 3000: now is 10,000 ms and the timestamp is 8,500,000,000 ns, so
      // 10,000 − 8,500 = 1,500 ms and the signal is kept.
      long deltaTime = now - (signal.getTimestamp() / 1000000);
      if (deltaTime < windowMs) {

        BeaconSignal cachedSignal = signalsByMac.get(signal.getMac());
        // A signal counts as new when its MAC is unseen or its timestamp differs from the cached
        // one. A repeat is still forwarded, but on its own it does not trigger callbacks.
        if (cachedSignal == null
            || cachedSignal.getTimestamp() != signal.getTimestamp()) {
          signalsByMac.put(signal.getMac(), signal);
          isNewSignal = true;
        }
        filteredSignals.add(signal);
      }

    }

    for (Iterator<String> it = signalsByMac.keySet().iterator(); it.hasNext(); ) {
      String key = it.next();
      BeaconSignal signal = signalsByMac.get(key);
      // Pruning uses > while admission uses <, so a cached signal exactly windowMs old stays in
      // the map even though it would not be admitted.
      if (now - signal.getTimestamp() / 1000000 > windowMs) {
        it.remove();
      }
    }

    if (isNewSignal) {
      Log.i("BeaconSmoothFilter", "add iBeacon: Got new signal");
      for (Iterator<BeaconScanner.BeaconScanCallBack> callback_it = callbacks.iterator();
          callback_it.hasNext(); ) {
        BeaconScanner.BeaconScanCallBack callback = callback_it.next();
        callback.onScanResult(filteredSignals);
      }
    }
  }

  public void removeScanCallback(BeaconScanner.BeaconScanCallBack callback) {
    callbacks.remove(callback);
  }
}
