/*
 * Stand-in for libLbsClient, the native positioning engine (a whole engine that can't be had
 * here). The Java side's native calls come here: the pipes register their files, NativeMapEngine
 * sets the engine up, configures, starts and stops it, and WifiScanUploader hands it the floor
 * that the server inferred. While started it reads each Wi-Fi scan written to wifi.pipe (a
 * size-prefixed WifiScanResult) every second, and reports as the fix the reference point of the
 * site's Wi-Fi fingerprints (WifiData/FingerprintData/<floor>/fingerprint.txt, lines
 * "x,y,bssid,rssi") that matches the scan best: 30 for each access point heard at the same rssi,
 * 1 less a dB apart, on the inferred floor if there is one. The fix's radius is the location
 * accuracy scale times the distance to that floor's nearest other reference point. The heading is
 * the azimuth (radians) of the device's rotation vector sensor.
 */
package lbsclient;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.garnoria.android.sdk.positioning.internal.model.WifiScanResult;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.WiFiEngine.WiFiUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleConsumer;

public final class LbsClient {

    /** Where the engine reports a fix: floor coordinates and the floor's name. */
    public interface LocationCallback {
        void onLocation(double x, double y, double radius, String areaId);
    }

    private static final long TICK_MS = 1000;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Map<String, Long> pipes = new HashMap<>();
    /** floor -> reference point "x,y" -> mac -> rssi */
    private static final Map<String, Map<String, Map<Long, Float>>> fingerprints = new HashMap<>();
    private static Context context;
    private static String siteFolder;
    private static LocationCallback locationCallback;
    private static DoubleConsumer headingCallback;
    private static double accuracyScale = 1;
    private static String floorHint;
    private static boolean started;

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Map<Long, Float> scan = null;
            for (String pipe : pipes.keySet()) {
                if (pipe.endsWith("wifi.pipe")) scan = readLatestScan(pipe, scan);
            }
            if (scan != null) locate(scan);
            handler.postDelayed(this, TICK_MS);
        }
    };

    private static final SensorEventListener rotation = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] matrix = new float[9];
            float[] orientation = new float[3];
            SensorManager.getRotationMatrixFromVector(matrix, event.values);
            SensorManager.getOrientation(matrix, orientation);
            headingCallback.accept(orientation[0]);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private LbsClient() {
    }

    /** A pipe file the Java side writes records to: read from its start, in place of an earlier one of that name. */
    public static boolean pipeRead(String path) {
        pipes.keySet().removeIf(pipe -> new File(pipe).getName().equals(new File(path).getName()));
        pipes.put(path, 0L);
        return true;
    }

    public static boolean setup(Context ctx, String folder, LocationCallback location, DoubleConsumer heading) {
        context = ctx.getApplicationContext();
        siteFolder = folder;
        locationCallback = location;
        headingCallback = heading;
        return folder != null && new File(folder).isDirectory();
    }

    public static void setLocationAccuracyScale(double scale) {
        accuracyScale = scale;
    }

    /** Loads the fingerprints of the site set up, one set a floor. */
    public static void configure() {
        fingerprints.clear();
        floorHint = null;
        File[] floors = new File(siteFolder, "WifiData/FingerprintData").listFiles(File::isDirectory);
        for (File floor : floors == null ? new File[0] : floors) {
            Map<String, Map<Long, Float>> points = new HashMap<>();
            try {
                for (String line : Files.readAllLines(new File(floor, "fingerprint.txt").toPath())) {
                    String[] f = line.split(",");
                    if (f.length == 4) {
                        points.computeIfAbsent(f[0].trim() + "," + f[1].trim(), p -> new HashMap<>())
                                .put(WiFiUtils.BSSID2Long(f[2].trim()), Float.parseFloat(f[3].trim()));
                    }
                }
            } catch (IOException e) {
                continue;
            }
            fingerprints.put(floor.getName(), points);
        }
    }

    /** The floor the server inferred from a scan. */
    public static boolean setFloor(String areaId) {
        floorHint = areaId;
        return true;
    }

    public static void start() {
        if (started) return;
        started = true;
        handler.postDelayed(tick, TICK_MS);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) sensors.registerListener(rotation, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public static void stop() {
        started = false;
        handler.removeCallbacks(tick);
        ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(rotation);
    }

    /** The newest complete scan written since the last read, else latest. */
    private static Map<Long, Float> readLatestScan(String pipe, Map<Long, Float> latest) {
        try (RandomAccessFile file = new RandomAccessFile(pipe, "r")) {
            long offset = pipes.get(pipe);
            byte[] bytes = new byte[(int) (file.length() - offset)];
            file.seek(offset);
            file.readFully(bytes);
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            while (buffer.remaining() >= 4 && buffer.remaining() - 4 >= buffer.getInt(buffer.position())) {
                int size = buffer.getInt();
                WifiScanResult result = WifiScanResult.getRootAsWifiScanResult(buffer.slice().order(ByteOrder.LITTLE_ENDIAN));
                latest = new HashMap<>();
                for (int i = 0; i < result.apStatsLength(); i++) {
                    latest.put(result.apStats(i).mac(), result.apStats(i).rssi());
                }
                buffer.position(buffer.position() + size);
            }
            pipes.put(pipe, offset + buffer.position());
        } catch (IOException e) {
            // not written yet
        }
        return latest;
    }

    private static void locate(Map<Long, Float> scan) {
        String bestFloor = null;
        String bestPoint = null;
        double bestScore = 0;
        for (Map.Entry<String, Map<String, Map<Long, Float>>> floor : fingerprints.entrySet()) {
            if (floorHint != null && !floorHint.equals(floor.getKey())) continue;
            for (Map.Entry<String, Map<Long, Float>> point : floor.getValue().entrySet()) {
                double score = 0;
                for (Map.Entry<Long, Float> ap : scan.entrySet()) {
                    Float rssi = point.getValue().get(ap.getKey());
                    score += rssi == null ? 0 : Math.max(0, 30 - Math.abs(ap.getValue() - rssi));
                }
                if (score > bestScore) {
                    bestScore = score;
                    bestFloor = floor.getKey();
                    bestPoint = point.getKey();
                }
            }
        }
        if (bestPoint == null) return;
        double[] best = xy(bestPoint);
        double spacing = 0;
        List<String> others = new ArrayList<>(fingerprints.get(bestFloor).keySet());
        others.remove(bestPoint);
        for (String other : others) {
            double distance = Math.hypot(xy(other)[0] - best[0], xy(other)[1] - best[1]);
            if (spacing == 0 || distance < spacing) spacing = distance;
        }
        locationCallback.onLocation(best[0], best[1], accuracyScale * spacing, bestFloor);
    }

    private static double[] xy(String point) {
        String[] f = point.split(",");
        return new double[]{Double.parseDouble(f[0]), Double.parseDouble(f[1])};
    }
}
