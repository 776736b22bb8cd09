/*
 * Holds the trilateration setup that Gson parses from JSON: positioning beacons, floor plans, a
 * decryption key and beacon UIDs excluded from floor voting. fromConfigFile reads the bundled raw
 * configuration resource, takes its "location" object and parses it with fromJSONString.
 * createTrilaterationAdapter then passes the parsed fields straight to the adapter constructor.
 */
package com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration;

import android.content.Context;
import android.util.Log;

import com.zenmeria.syvolor.locationsdk.LocationManager;
import com.zenmeria.syvolor.locationsdk.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

public class TrilaterationData {

    private static Gson gson;

    private static final String KEY_LOCATION = "location";
    @SerializedName("positioning_beacons")
    List<PositionBeacon> positionBeaconList;
    @SerializedName("floor_plans")
    List<FloorPlan> floorPlanList;
    @SerializedName("decryption_key")
    String decryptionKey;
    @SerializedName("floor_filtering_list")
    List<Long> floorFilteringList;

    /**
     * Any read or parse failure, including a missing "location" key, is logged and returns null.
     */
    public static TrilaterationData fromConfigFile(Context context) {
        try {
            InputStream jsonStream = context.getResources().openRawResource(R.raw.syvolor_configuration);
            // Sizes the buffer from available() and decodes it once as UTF-8.
            byte[] buffer = new byte[jsonStream.available()];
            jsonStream.read(buffer);
            jsonStream.close();
            String jsonString = new String(buffer, "UTF-8");
            return TrilaterationData.fromJSONString((new JSONObject(jsonString)).getJSONObject(KEY_LOCATION).toString());
        } catch(Exception e) {
            Log.e(LocationManager.class.getName(), "failed to read json");
        }
        return null;
    }

    public static TrilaterationData fromJSONString(String jsonString) {
        // A fresh Gson is built per call and kept in the static field.
        gson = new GsonBuilder().create();
        return gson.fromJson(jsonString, TrilaterationData.class);
    }

    public TrilaterationAdapter createTrilaterationAdapter(Context context) {
        return new TrilaterationAdapter(context, positionBeaconList, floorPlanList, decryptionKey, floorFilteringList);
    }

}
