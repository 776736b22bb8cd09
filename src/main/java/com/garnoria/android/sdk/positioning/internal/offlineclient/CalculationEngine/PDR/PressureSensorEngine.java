/*
 * Collects readings from the device's default pressure sensor and keeps a sliding window of about
 * the last 1.05 s of them. About once per second it hands a copy of that window to every
 * registered SensorScanCallback. The constructor resolves the sensors in SENSOR_LIST;
 * startCollection registers one shared listener for them and stopCollection unregisters it. Only
 * onBaroScanResult is called by this code; the other callback methods are never invoked here.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.PDR;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PressureSensorEngine {
    /**
     * Sensor types looked up once in the constructor. A type the device lacks is left out of
     * sensors, and its events are never handled.
     */
    public static final int[] SENSOR_LIST = {
        Sensor.TYPE_PRESSURE
    };

    private final Context context;
    private SensorManager sensorManager;

    private List<Sensor> sensors = new ArrayList<>();

    private final List<BarometerReading> barometerReadings = new ArrayList<>();
    private long lastScanTime = 0;

    public interface SensorScanCallback {
        void onBaroScanResult(List<BarometerReading> readings);
        void onMagScanResult(SensorEvent sensorEvent);
        void onAccScanResult(SensorEvent sensorEvent);
        void onGyroScanResult(SensorEvent sensorEvent);
    }

    public List<SensorScanCallback> callbacks = new ArrayList<>();

    private SensorEventListener sensorListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Drops events from any sensor the constructor did not resolve.
            if (!sensors.contains(sensorEvent.sensor)) return;

            // Exceptions thrown while handling an event, including those from callbacks, are
            // printed and go no further than this listener.
            try {
                switch (sensorEvent.sensor.getType()) {
                    case Sensor.TYPE_PRESSURE:
                        handleBaroEvent(sensorEvent);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void handleBaroEvent(SensorEvent event) {
        long currentTime = event.timestamp;
        float pressure = event.values[0];

        barometerReadings.add(new BarometerReading(currentTime, pressure));

        // Keep only readings from roughly the last second (event timestamps are in nanoseconds)
        Iterator<BarometerReading> it = barometerReadings.iterator();
        while (it.hasNext()) {
            BarometerReading reading = it.next();
            // 1050000000 ns is 1.05 s. With the newest reading at 5.0 s, a reading at 3.9 s is
            // removed and one at 4.0 s stays.
            if (currentTime - reading.timestamp > 1050000000) {
                it.remove();
            }
        }

        // The throttle runs on elapsedRealtime milliseconds, not on event timestamps. Because
        // lastScanTime starts at 0, the first event already passes the 1000 ms check.
        long now = SystemClock.elapsedRealtime();

        if (now - lastScanTime >= 1000) {
            // Callbacks get a copy, so they can keep the list while the window goes on changing.
            List<BarometerReading> snapshot = new ArrayList<>(barometerReadings);
            for (SensorScanCallback callback : callbacks) {
                callback.onBaroScanResult(snapshot);
            }
            lastScanTime = now;
        }
    }

    /*
        Public fields and methods
     */
    public static class BarometerReading {
        public long timestamp;
        public float pressure;

        public BarometerReading(long timestamp, float pressure) {
            this.timestamp = timestamp;
            this.pressure = pressure;
        }
    };

    public PressureSensorEngine(Context context) {
        this.context = context;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        for (int sensorType : SENSOR_LIST) {
            Sensor sensor = sensorManager.getDefaultSensor(sensorType);
            if (sensor != null) {
                sensors.add(sensor);
            }
        }

    }

    /**
     * Probes the barometer by registering a throwaway listener and removing it at once. Returns
     * true only when registration succeeds, and false for a null context, a missing manager or
     * sensor, or any exception.
     */
    public static boolean hasBarometerSensor(Context context) {
        if (context == null) return false;
        try {
            SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sm == null) return false;

            Sensor barometer = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (barometer == null) return false;

            SensorEventListener probe = new SensorEventListener() {
                public void onSensorChanged(android.hardware.SensorEvent event) {}
                public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {}
            };
            boolean registered = sm.registerListener(probe, barometer, SensorManager.SENSOR_DELAY_NORMAL);
            if (registered) {
                sm.unregisterListener(probe);
            }
            return registered;

        } catch (Exception e) {
            android.util.Log.e("SensorCheck", "Error checking barometer", e);
            return false;
        }
    }

    /**
     * Empties the window but leaves lastScanTime alone, so the next delivery may still wait up to
     * a second.
     */
    public void clearBufferArrays() {
        barometerReadings.clear();
    }

    public void startCollection() {
        Log.d("PressureSensorEngine", "startCollection");

        // When the device has no pressure sensor nothing is registered, and callbacks never fire.
        for (Sensor sensor : sensors) {
            sensorManager.registerListener(
                sensorListener,
                sensor,
                SensorManager.SENSOR_DELAY_NORMAL
            );
        }
    }

    public void stopCollection() {
        sensorManager.unregisterListener(sensorListener);
    }

    /**
     * Duplicates are allowed: a callback added twice gets every snapshot twice, and each removal
     * drops only one copy.
     */
    public void addScanCallback(SensorScanCallback callback) {
        callbacks.add(callback);
    }

    public void removeScanCallback(SensorScanCallback callback) {
        callbacks.remove(callback);
    }
}
