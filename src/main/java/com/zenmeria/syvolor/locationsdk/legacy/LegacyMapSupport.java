/*
 * Loads legacy map JSON either over HTTP with OkHttp or from the app's assets, and parses it with
 * Gson. Its maps become FloorPlan objects and its devices become PositionBeacon objects. On the
 * handler's thread it then builds an AlriRexAdapter and a LocationManager around it and hands the
 * manager to the listener. fetchData and parseJSONAssetFile both end in parseJSON, and failures
 * are reported through the listener's onFailure.
 */
package com.zenmeria.syvolor.locationsdk.legacy;

import android.content.Context;
import android.os.Handler;

import com.zenmeria.syvolor.locationsdk.LocationManager;
import com.zenmeria.syvolor.locationsdk.legacy.models.Device;
import com.zenmeria.syvolor.locationsdk.legacy.models.DeviceType;
import com.zenmeria.syvolor.locationsdk.legacy.models.Map;
import com.zenmeria.syvolor.locationsdk.legacy.models.UUID;
import com.zenmeria.syvolor.locationsdk.location.LatLng;
import com.zenmeria.syvolor.locationsdk.locationAdapter.alrirex.AlriRexAdapter;
import com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration.FloorPlan;
import com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration.PositionBeacon;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.alrirex.android.sdk.IALocationManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;

/**
 * Builds a LocationManager backed by AlriRexAdapter from the legacy map JSON.
 */
public class LegacyMapSupport {

    private OkHttpClient client = new OkHttpClient();
    private Gson gson = new Gson();

    /**
     * Created with the constructing thread's Looper, so this object must be built on a thread that
     * has one, usually the main thread; the final build step runs there.
     */
    private Handler handler = new Handler();
    private IALocationManager mIALocationManager;
    private static LatLng toLatLng(com.zenmeria.syvolor.locationsdk.legacy.models.LatLng latLng) {
        return new LatLng(latLng.getLat(), latLng.getLng());
    }

    private LocationManager locationManager;

    /**
     * enqueue returns at once. The callbacks run on an OkHttp worker thread, so parsing happens
     * off the handler's thread and only the final step is posted back.
     */
    public void fetchData(final Context context, String url, final LegacyMapSupportListener legacyMapSupportListener) {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                legacyMapSupportListener.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An unsuccessful status or a body that is not the expected JSON is a failure.
                if (!response.isSuccessful()) {
                    legacyMapSupportListener.onFailure(new IOException("Unexpected code " + response));
                    return;
                }
                // The body can be read only once; the whole text is read here before parsing.
                String jsonString = response.body().string();
                try {
                    parseJSON(context, jsonString, legacyMapSupportListener);
                } catch (JsonParseException e) {
                    legacyMapSupportListener.onFailure(e);
                }
            }
        });
    }

    /**
     * Gson parses before the listener is checked, so bad JSON with a null listener throws
     * JsonParseException rather than NullPointerException. A null parse result, as for empty
     * input, is reported as a failure.
     */
    public void parseJSON(final Context context, String jsonString, final LegacyMapSupportListener legacyMapSupportListener) {
        final com.zenmeria.syvolor.locationsdk.legacy.models.Response response = gson.fromJson(jsonString,
                com.zenmeria.syvolor.locationsdk.legacy.models.Response.class);

        if (legacyMapSupportListener == null) throw new NullPointerException();
        if (response == null) {
            legacyMapSupportListener.onFailure(new NullPointerException());
        } else {
            final List<PositionBeacon> beacons = new ArrayList<>();
            final List<FloorPlan> floorPlans = new ArrayList<>();
            List<Map> maps = response.getMaps();
            List<Device> devices = response.getDevices();
            final List<UUID> uuids = response.getUuids();
            final java.util.Map<String, java.util.UUID> uuidLookup = new HashMap<>();

            // Keys are the id as a decimal string, matching how device UUID ids are turned into
            // text below. UUID.fromString throws IllegalArgumentException on malformed content,
            // and that exception is not caught here.
            for (UUID uuid : uuids) {
                uuidLookup.put("" + uuid.getId(), java.util.UUID.fromString(uuid.getContent()));
            }

            for (int index = 0; index < maps.size(); index++) {
                Map map = maps.get(index);
                String mapId = "" + map.getId();
                String title = map.getName();
                int mapWidth = map.getWidth();
                int mapHeight = map.getHeight();
                double rotation = map.getRotation();
                LatLng southWest = toLatLng(map.getSouthWest());
                LatLng northEast = toLatLng(map.getNorthEast());
                double pixelMeter = response.getPixelPerMeter();

                // The seventh argument counts down from the end of the list: with 3 maps, indexes
                // 0, 1 and 2 get 2, 1 and 0. Every floor gets the same pixels-per-metre value from
                // the response.
                floorPlans.add(new FloorPlan(mapId, title, mapWidth, mapHeight, rotation, maps.size() - index - 1, northEast, southWest, pixelMeter));
            }



            for (int index = 0; index < devices.size(); index++) {
                Device device = devices.get(index);
                // Stringified the same way as mapId above, so a beacon's floor plan id matches its
                // FloorPlan.
                String floorPlan = "" + device.getMapId();
                double x = device.getX();
                double y = device.getY();
                long major = device.getMajor();

                // Devices without a wayfinding UUID id are skipped and get no beacon.
                if (device.getBleWayFindingUuidID() == null) continue;
                String uuidID = "" + device.getBleWayFindingUuidID();
                int mapDeviceTypeId = device.getMapDeviceTypeID();
                java.util.UUID uuid = uuidLookup.get(uuidID);
                // Device type id 4 marks a lift beacon; every other id, e.g. 1 or 5, is treated as
                // a positioning beacon.
                int deviceType = mapDeviceTypeId == 4? PositionBeacon.POSITION_BEACON_TYPE_LIFT : PositionBeacon.POSITION_BEACON_TYPE_POSITIONING;
                double threshold = 0d;

                // Threshold stays 0 when no device type matches; when several match, the last one
                // wins.
                for (DeviceType mapDeviceType : response.getDeviceTypes()) {
                    if (mapDeviceType.getId() == mapDeviceTypeId) {
                        threshold = mapDeviceType.getThreshold();
                    }
                }


                beacons.add(new PositionBeacon(major, floorPlan, x, y, uuid.toString(), deviceType, PositionBeacon.DECODER_TYPE_16_BITS_DECODER, threshold));
            }
            // The adapter and manager are constructed on the handler's thread, and the listener's
            // onSuccess is called there too.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AlriRexAdapter locationAdapter = new AlriRexAdapter(context.getApplicationContext(), beacons, floorPlans, "YOUR_ALRIREX_API_KEY",
                            response.getFloorFilteringList());
                    // Each successful parse replaces the stored manager with a new one.
                    locationManager = new LocationManager(locationAdapter, context);
                    legacyMapSupportListener.onSuccess(locationManager);
                }
            });
        }
    }

    public void parseJSONAssetFile(final Context context, String fileName, final LegacyMapSupportListener legacyMapSupportListener) {
        // try-with-resources closes the asset stream even when parsing fails. Only IOException is
        // caught, so parse errors from parseJSON reach the caller.
        try (InputStream is = context.getAssets().open(fileName)) {
            String jsonTxt = IOUtils.toString(is, Charset.defaultCharset() );
            parseJSON(context, jsonTxt, legacyMapSupportListener);
        } catch (IOException e) {
            e.printStackTrace();
            if (legacyMapSupportListener != null) {
                legacyMapSupportListener.onFailure(e);
            }
        }
    }

}
