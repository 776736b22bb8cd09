/*
 * Discovers recorded sensor and Wi-Fi replay files from a survey recording URI and hands a replay
 * source for each to a caller-supplied Registry. A URI whose last segment ends in wifiScanner.dat
 * registers one Wi-Fi replay directly. One ending in sensors.json is read as a JSON manifest, and
 * each listed sensor of interest is mapped to a sibling .dat file. Any other URI registers nothing
 * and returns false.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.net.Uri;
import android.util.JsonReader;
import android.util.Log;

import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.PDR.SensorDataReplayPipe;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.WiFiEngine.WifiReplay;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.WiFiEngine.WifiScanner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public class SurveyDataLoader {
    /**
     * Arrays.binarySearch in Load needs this array sorted; the Sensor constants are listed in
     * ascending value order, so a new type must be inserted in order to be found.
     */
    public static int[] SensorList = {
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_LINEAR_ACCELERATION,
            Sensor.TYPE_GAME_ROTATION_VECTOR,
            Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR
    };

    /**
     * Receives each replay source as soon as it is found, so sources registered before a later
     * parse error stay registered.
     */
    public interface Registry {
        void addSensorSource(SensorDataReplayPipe source);
        void addWifiSource(WifiScanner source);
    }

    /**
     * Returns true when the URI is recognised and, for a manifest, fully read; returns false for
     * an unrecognised name or an I/O error.
     */
    public static boolean Load(Uri name, Registry registry, Context context) {
        Log.i("SurveyDataLoader","Loading " + name.toString());
        Log.i("SurveyDataLoader","Has Authority " + name.getAuthority());
        Log.i("SurveyDataLoader","Has SSP " + name.getSchemeSpecificPart());
        Log.i("SurveyDataLoader","Has PathSegments " + String.join(",", name.getPathSegments()));

        if(name.getLastPathSegment().endsWith("wifiScanner.dat")){
            registry.addWifiSource(new WifiReplay(name));
            return true;
        }else if(name.getLastPathSegment().endsWith("sensors.json")){
            try {
                InputStream stream = context.getContentResolver().openInputStream(name);
                JsonReader reader = new JsonReader(new InputStreamReader(stream));
                // The manifest is one object whose "normalSensors" and "derivedSensors" keys are
                // handled; any other key has its value skipped.
                reader.beginObject();
                while (reader.hasNext()) {

                    String sensor_descriptor = reader.nextName();

                    String source_name = name.toString();
                    if(sensor_descriptor.equals("normalSensors")){
                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginObject();
                            // Stays -1 when an entry has no systemId, which is not in SensorList,
                            // so such entries are ignored.
                            int systemId = -1;
                            while (reader.hasNext()) {
                                String n = reader.nextName();
                                if(n.equals("systemId")){
                                    systemId = reader.nextInt();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                            // only need a few sensors
                            if(Arrays.binarySearch(SensorList, systemId) >= 0){
                                Uri name_dat = Uri.parse(source_name.replace("sensors.json",systemId + ".dat"));
                                registry.addSensorSource(new SensorDataReplayPipe(systemId, name_dat));
                            }
                        }
                        reader.endArray();
                    }else if(sensor_descriptor.equals("derivedSensors")){
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // derivedSensors holds plain strings; only "wifiScanner" registers a
                            // source, other names are read and dropped.
                            String n = reader.nextString();
                            if(n.equals("wifiScanner")){
                                Uri name_dat = Uri.parse(source_name.replace("sensors.json","wifiScanner.dat"));
                                registry.addWifiSource(new WifiReplay(name_dat));
                            }
                        }
                        reader.endArray();
                    }else{
                        reader.skipValue();
                    }
                }
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }
}
