/*
 * Runs two loops once startUpdatingLocation is called: ranged beacons pile up in cacheBeacons, and
 * a main-looper handler calls onProcess every second to fold them into per-UID BeaconSignal
 * objects and inspect the nearest. onProcess leaves its verdict in beaconType and position, which
 * the location listener reads when the next fix arrives to pick the point it reports. Region
 * events only set currentRegion, while orientation and geofence callbacks are forwarded to the
 * LocationAdapter notify methods. stopUpdatingLocation unregisters every listener and cancels the
 * loop, and locationManager must be set before any callback fires.
 */
package com.zenmeria.syvolor.locationsdk.locationAdapter.alrirex;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenmeria.syvolor.beaconsdk.Beacon;
import com.zenmeria.syvolor.beaconsdk.BeaconManager;
import com.zenmeria.syvolor.beaconsdk.BeaconManagerError;
import com.zenmeria.syvolor.beaconsdk.BeaconManagerNotifier;
import com.zenmeria.syvolor.beaconsdk.decoder.BeaconDefaultDecoder;
import com.zenmeria.syvolor.beaconsdk.decoder.formatpreserving16bits.FPE16BitsDecoder;
import com.zenmeria.syvolor.beaconsdk.decoder.formatpreserving24bits.FPE24BitsDecoder;
import com.zenmeria.syvolor.beaconsdk.decoder.remotedecode.AzureADManager;
import com.zenmeria.syvolor.beaconsdk.decoder.remotedecode.RemoteDecoder;
import com.zenmeria.syvolor.locationsdk.LocationManager;
import com.zenmeria.syvolor.locationsdk.location.Floor;
import com.zenmeria.syvolor.locationsdk.location.LatLng;
import com.zenmeria.syvolor.locationsdk.locationAdapter.LocationAdapter;
import com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration.BeaconSignal;
import com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration.FloorPlan;
import com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration.PositionBeacon;
import com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration.TrilaterationLocation;
import com.alrirex.android.sdk.IAGeofence;
import com.alrirex.android.sdk.IAGeofenceEvent;
import com.alrirex.android.sdk.IAGeofenceListener;
import com.alrirex.android.sdk.IAGeofenceRequest;
import com.alrirex.android.sdk.IALocation;
import com.alrirex.android.sdk.IALocationListener;
import com.alrirex.android.sdk.IALocationManager;
import com.alrirex.android.sdk.IALocationRequest;
import com.alrirex.android.sdk.IAOrientationListener;
import com.alrirex.android.sdk.IAOrientationRequest;
import com.alrirex.android.sdk.IARegion;
import com.alrirex.android.sdk.resources.IALatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.altbeacon.beacon.Identifier;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Merges AlriRex location, region, orientation and geofence callbacks with BLE ranging. Ranged
 * beacons are buffered and handled once per tick. A near type-1 beacon then replaces the
 * AlriRex point in later fixes.
 */
public class AlriRexAdapter extends LocationAdapter implements
        BeaconManagerNotifier,
        SensorEventListener,
        IAGeofenceListener {

    /**
     * Configuration keys; the constructor stores a default value under each of them in the
     * configuration map.
     */
    public static final String BEACON_ACCURACY_FILTER = "BEACON_ACCURACY_FILTER";
    public static final String POSITION_LOW_PASS_FILTER = "SBN_POSITION_LOW_PASS_FILTER";
    public static final String MAX_BEACON_FOR_POSITIONING = "SBN_MAX_BEACON_FOR_POSITIONING";
    public static final String MIN_BEACON_FOR_POSITIONING = "SBN_MIN_BEACON_FOR_POSITIONING";
    public static final String MIN_FLOOR_APPEARING_TIME = "SBN_MIN_FLOOR_APPEARING_TIME";
    private static final String TAG = "AlriRexAdapter";
    /**
     * Period of the onProcess loop in milliseconds, and also the delay before its first run.
     */
    private static final long ScheduledProcessTime = 1000;
    private IALocationManager mIALocationManager;
    /**
     * Starts at 0 and is set only by onProcess: 1 means the nearest signal is a lift beacon inside
     * its threshold. It is passed on as the device type of the next fix.
     */
    private int beaconType;
    private double accuracy;
    /**
     * Point of the near lift beacon, written by onProcess and read by the location listener only
     * while beaconType is 1; it keeps its last value after beaconType drops back to 0.
     */
    private PointF position;
    private BeaconManager beaconManager;
    private List<PositionBeacon> positioningBeacons;
    private List<FloorPlan> floorPlans;
    /**
     * Distinct proximity UUIDs of the configured beacons; these are the only UUIDs
     * startUpdatingLocation asks to range.
     */
    private Set<UUID> uuidSet;
    /**
     * Configured beacons keyed by UID; a ranged beacon whose UID is not here is ignored by
     * updateBeaconInfo.
     */
    private Map<Long, PositionBeacon> positioningBeaconsMap;
    private Map<String, FloorPlan> floorPlansMap;
    private SensorManager sensorManager;
    private Sensor rotationVectorSensor;
    private String decryptionKey;
    /**
     * Bound to the main looper, so onProcess and its rescheduling run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private TrilaterationLocation currentLocation;
    /**
     * Live signals keyed by beacon UID; entries are added in updateBeaconInfo and removed by each
     * signal's own timeout callback.
     */
    private Map<Long, BeaconSignal> locationBeaconSignals;
    /**
     * Sorts ascending by average distance, so index 0 after sorting is the closest beacon.
     */
    private Comparator<BeaconSignal> distanceComparator = new Comparator<BeaconSignal>() {
        @Override
        public int compare(BeaconSignal o1, BeaconSignal o2) {
            return Double.compare(o1.getDistanceAverage(), o2.getDistanceAverage());
        }
    };
    /**
     * Ranged beacons waiting for the next onProcess tick; emptied at the end of updateBeaconInfo.
     */
    private Set<Beacon> cacheBeacons;
    private FloorPlan currentFloor;
    private FloorPlan lastFloorDetected;
    private Context context;
    private int numOfRepeatedFloor;
    private Map<String, Object> configuration;

    //IA
    private IARegion currentRegion;
    private List<Long> floorFilterList = new ArrayList<>();

    /**
     * Heading and orientation go straight to listeners and never touch the beacon state.
     */
    private IAOrientationListener mOrientationListener = new IAOrientationListener() {
        @Override
        public void onHeadingChanged(long timeStamp, double heading) {
            notifyHeadingUpdate(heading);
        }

        @Override
        public void onOrientationChange(long timeStamp, double[] quaternion) {
            // Arrays shorter than four are dropped; otherwise elements 1 to 3 go first and element
            // 0 is passed last, as the translation argument.
            if (quaternion.length >= 4) {
                notifyOrientationUpdate(quaternion[1], quaternion[2], quaternion[3], quaternion[0]);
            }
        }
    };

    /**
     * Builds one AlriRexLocation per fix, taking its point from the beacon state, from the current
     * floor-plan region, or from neither.
     */
    private IALocationListener mLocationListener = new IALocationListener() {

        // Holds only the latest fix built here; each call overwrites it.
        private AlriRexLocation newLocation;

        @Override
        public void onLocationChanged(IALocation location) {
            // Fixes without a floor level are dropped, so every fix passed on carries a floor.
            if (!location.hasFloorLevel()) return;
            Log.d(TAG, "onLocationChanged: " + location.getLatitude() + ", " + location.getLongitude());
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            // The level doubles as identifier and name, so level 3 gives Floor("3", "3", 3).
            String floorId = Integer.toString(location.getFloorLevel());
            Floor floor = new Floor(floorId, floorId, location.getFloorLevel());
            double accuracy = location.getAccuracy();
            // With a lift beacon near, the point from onProcess replaces any map conversion, and
            // device type 1 makes getFloor return null for this fix.
            if (beaconType == 1) {
                newLocation = new AlriRexLocation(position, AlriRexAdapter.this.position, floor, accuracy, AlriRexAdapter.this.beaconType, location.getFloorCertainty());
            } else if (currentRegion != null && currentRegion.getFloorPlan() != null) {
                // Converts the coordinate to a point on the current floor plan; this path needs a
                // floor-plan region that has been entered and not yet exited.
                PointF point = currentRegion.getFloorPlan().coordinateToPoint(new IALatLng(location.getLatitude(), location.getLongitude()));
                newLocation = new AlriRexLocation(position, point, floor, accuracy, AlriRexAdapter.this.beaconType, location.getFloorCertainty());
            } else {
                // With no usable floor plan, the outdoor constructor gives point (0,0), device
                // type 0 and the outdoor flag.
                newLocation = new AlriRexLocation(position, floor, accuracy, location.getFloorCertainty());
            }
            // Delivered through locationManager, which must already be set.
            notifyLocationUpdate(newLocation);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("OnStatusChanged", "OnStatusChanged: " + provider);
        }
    };

    /**
     * Tracks the floor-plan region whose map the location listener uses to convert coordinates to
     * points.
     */
    private IARegion.Listener mRegionListener = new IARegion.Listener() {
        @Override
        public void onEnterRegion(IARegion region) {

            // region type 1: floor plan
            if (region.getType() == IARegion.TYPE_FLOOR_PLAN) {
                // Only floor-plan regions are kept; entering a region of another type leaves
                // currentRegion unchanged.
                currentRegion = region;
            }
        }

        @Override
        public void onExitRegion(IARegion region) {
            // Compared by reference, so exiting any region other than the stored one leaves it in
            // place.
            if (currentRegion == region)
                currentRegion = null;

        }
    };

    /**
     * Empty beacon and floor lists mean no UUIDs are ranged and no signals ever form. Positioning
     * then comes from AlriRex alone.
     */
    public AlriRexAdapter(LocationManager locationManager, Context context, String apiKey, String apiSecret) {
        this(context,
                new ArrayList<PositionBeacon>(),
                new ArrayList<FloorPlan>(),
                "",
                new ArrayList<Long>(),
                apiKey,
                apiSecret);

        // Set after delegation because the full constructor passes null to super.
        this.locationManager = locationManager;
    }

    public AlriRexAdapter(LocationManager locationManager, Context context) {
        // Null key and secret make the full constructor call create without extras.
        this(locationManager, context, null, null);
    }

    public AlriRexAdapter(Context context, List<PositionBeacon> positioningBeacons, List<FloorPlan> floorPlans, String decryptionKey, List<Long> floorFilterList) {
        this(context, positioningBeacons, floorPlans, decryptionKey, floorFilterList, null, null);

    }

    public AlriRexAdapter(Context context, List<PositionBeacon> positioningBeacons, List<FloorPlan> floorPlans, String decryptionKey, List<Long> floorFilterList, String apiKey, String apiSecret) {
        // locationManager stays null here; callers of the list-taking constructors must assign the
        // public field before starting, or the first notify call fails.
        super(null);
        locationBeaconSignals = new HashMap<>();
        cacheBeacons = new HashSet<>();

        // Extras are sent only when both key and secret are non-null; if either is missing,
        // neither is sent.
        if (apiKey != null && apiSecret != null) {
            Bundle extras = new Bundle();
            extras.putString("com.alrirex.android.sdk.intent.extras.apiKey", apiKey);
            extras.putString("com.alrirex.android.sdk.intent.extras.apiSecret", apiSecret);
            mIALocationManager = IALocationManager.create(context, extras);
        } else {
            mIALocationManager = IALocationManager.create(context);
        }
        this.context = context;
        configuration = new HashMap<>();
        configuration.put(BEACON_ACCURACY_FILTER, new Double(10));
        configuration.put(POSITION_LOW_PASS_FILTER, new Double(0.3));
        configuration.put(MAX_BEACON_FOR_POSITIONING, new Integer(10));
        configuration.put(MIN_BEACON_FOR_POSITIONING, new Integer(3));
        configuration.put(MIN_FLOOR_APPEARING_TIME, new Integer(12));
        this.beaconManager = new BeaconManager(context);
        this.decryptionKey = decryptionKey;
        this.positioningBeacons = positioningBeacons;
        this.floorPlans = floorPlans;
        this.floorFilterList = floorFilterList;
        positioningBeaconsMap = new HashMap<>();
        floorPlansMap = new HashMap<>();
        uuidSet = new HashSet<>();
        // Each beacon is indexed by UID; a later beacon with the same UID replaces the earlier one
        // in the map.
        for (PositionBeacon positioningBeacon : this.positioningBeacons) {
            positioningBeaconsMap.put(positioningBeacon.getUid(), positioningBeacon);
            // Only the first beacon seen for each proximity UUID picks that UUID's decoder. Later
            // beacons sharing the UUID do not change it, and a decoder type that matches no case
            // sets none.
            if (!uuidSet.contains(positioningBeacon.getProximityUUID())) {
                uuidSet.add(positioningBeacon.getProximityUUID());
                switch (positioningBeacon.getDecoderType()) {
                    case PositionBeacon.DECODER_TYPE_DEFAULT_DECODER:
                        this.beaconManager.setBeaconDecoder(new BeaconDefaultDecoder(this.context), positioningBeacon.getProximityUUID());
                        break;
                    case PositionBeacon.DECODER_TYPE_16_BITS_DECODER:
                        this.beaconManager.setBeaconDecoder(new FPE16BitsDecoder(this.decryptionKey, this.context), positioningBeacon.getProximityUUID());
                        break;
                    case PositionBeacon.DECODER_TYPE_24_BITS_DECODER:
                        this.beaconManager.setBeaconDecoder(new FPE24BitsDecoder(this.decryptionKey, this.context), positioningBeacon.getProximityUUID());
                        break;
                    case PositionBeacon.DECODER_TYPE_REMOTE_DECODER:
                        this.beaconManager.setBeaconDecoder(new RemoteDecoder(new AzureADManager(this.context), this.context), positioningBeacon.getProximityUUID());
                        break;
                }
            }
        }
        // Floor plans are indexed by identifier for the floor lookups in updateBeaconInfo and
        // onProcess; a duplicate identifier keeps the last plan.
        for (FloorPlan floorPlan : this.floorPlans) {
            floorPlansMap.put(floorPlan.getIdentifier(), floorPlan);
        }
        // Ranging results arrive in didRangeBeacons from here on.
        this.beaconManager.addNotifier(this);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    @Override
    public void onGeofencesTriggered(IAGeofenceEvent iaGeofenceEvent) {
        // transition 1: enter, 16: exit
        if (iaGeofenceEvent.getGeofenceTransition() == 1) {
            // Triggering geofences are reduced to their IDs before forwarding; any other
            // transition code is ignored.
            ArrayList<String> geofencesList = new ArrayList<>();
            for (IAGeofence geofence : iaGeofenceEvent.getTriggeringGeofences()) {
                geofencesList.add(geofence.getId());
            }
            notifyEnterGeofences(geofencesList);
        } else if (iaGeofenceEvent.getGeofenceTransition() == 16) {
            ArrayList<String> geofencesList = new ArrayList<>();
            for (IAGeofence geofence : iaGeofenceEvent.getTriggeringGeofences()) {
                geofencesList.add(geofence.getId());
            }
            notifyExitGeofences(geofencesList);
        }
    }

    @Override
    public void startUpdatingLocation() {
        // Ranging is limited to the configured proximity UUIDs; with no beacons configured the
        // list is empty.
        List<Identifier> ids = new ArrayList<>();
        for (UUID uuid : uuidSet) {
            ids.add(Identifier.fromUuid(uuid));
        }

        beaconManager.startUpdate(ids, this);
        // Scheduler
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onProcess();
                // Reposting from inside run, after onProcess, keeps the loop going every second
                // until stopUpdatingLocation clears the handler.
                handler.postDelayed(this, ScheduledProcessTime);
            }
        }, ScheduledProcessTime);

        // Cloud geofence events come back to onGeofencesTriggered on this adapter.
        mIALocationManager.addGeofences(new IAGeofenceRequest.Builder()
                .withCloudGeofences(true)
                .build(), AlriRexAdapter.this);
        mIALocationManager.requestLocationUpdates(IALocationRequest.create(), mLocationListener);
        mIALocationManager.registerRegionListener(mRegionListener);
        IAOrientationRequest orientationRequest = new IAOrientationRequest(10.0, 10.0);

        mIALocationManager.registerOrientationListener(orientationRequest, mOrientationListener);
    }

    @Override
    public void stopUpdatingLocation() {
        beaconManager.stopUpdate();
        // Removes every pending callback on the handler, which ends the onProcess loop.
        handler.removeCallbacksAndMessages(null);
        mIALocationManager.removeLocationUpdates(mLocationListener);
        mIALocationManager.removeGeofenceUpdates(this);
        mIALocationManager.unregisterRegionListener(mRegionListener);
        mIALocationManager.unregisterOrientationListener(mOrientationListener);
        // Cleared so that, after a restart, fixes are not converted with an old floor plan before
        // a region is entered again.
        currentRegion = null;
    }

    @Override
    public void didRangeBeacons(Collection<Beacon> beacons) {
        // Only buffers; the beacons are read and cleared on the next onProcess tick.
        cacheBeacons.addAll(beacons);
    }


    @Override
    public void didChangeBluetoothPoweredState(boolean bluetoothIsOn) {

    }

    @Override
    public void didError(BeaconManagerError beaconManagerError) {

    }

    @Override
    public boolean headingAvailable() {
        return true;
    }

    @Override
    public int getHeadingAccuracy() {
        return -1;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public String getTraceId() {
        return mIALocationManager.getExtraInfo().traceId;
    }

    public IALocationManager getIaLocationManager() {
        return mIALocationManager;
    }

    private void onProcess() {
        // Folds the buffered beacons into signals first, so the snapshot sorted below includes
        // this tick's readings.
        updateBeaconInfo();
        List<BeaconSignal> beaconSignals = new ArrayList<>(locationBeaconSignals.values());
        Collections.sort(beaconSignals, distanceComparator);
        // With no live signals the live indoor position is used again (beaconType 0).
        if (beaconSignals.size() == 0) {
            this.beaconType = 0;
            return;
        }
        double distance;
        // Only the nearest signal is examined; with averages of 1.4 and 3.0, the 1.4 signal sits
        // at index 0.
        BeaconSignal signal = beaconSignals.get(0);
        PositionBeacon beacon = positioningBeaconsMap.get(signal.getUid());
        distance = signal.getDistanceAverage();
        // Example: a lift beacon with threshold 2.0 at average 1.4 sets position to its x and y,
        // accuracy to 1.4 and beaconType to 1; at 2.5, or for any other beacon type, beaconType
        // falls to 0.
        if (beacon.getType() == PositionBeacon.POSITION_BEACON_TYPE_LIFT && distance < beacon.getThreshold()) {
            this.position = new PointF((float) signal.getLocation().getX(), (float) signal.getLocation().getY());
            this.accuracy = distance;
            this.beaconType = 1;
            // The lift beacon's floor plan, or null when its floor identifier matches no
            // configured plan.
            currentFloor = floorPlansMap.get(beacon.getFloorIdentifier());
            if (currentFloor == null)
                return;
        } else {
            this.beaconType = 0;
        }
    }

    private void updateBeaconInfo() {
        for (Beacon beacon : cacheBeacons) {
            // A UID already tracked adds a new RSSI and distance reading to its existing signal.
            if (locationBeaconSignals.containsKey(beacon.getUID())) {
                BeaconSignal signal = locationBeaconSignals.get(beacon.getUID());
                signal.putSignalWithRSSI(beacon.getRssi(), beacon.getDistance());
            } else if (positioningBeaconsMap.containsKey(beacon.getUID())) {
                PositionBeacon positioningBeacon = positioningBeaconsMap.get(beacon.getUID());
                TrilaterationLocation beaconLocation = new TrilaterationLocation(positioningBeacon.getX(), positioningBeacon.getY(), floorPlansMap.get(positioningBeacon.getFloorIdentifier()), 0.0, positioningBeacon.getType());
                BeaconSignal signal = new BeaconSignal(beacon, 5, 5000, new BeaconSignal.TimeoutCallback() {
                    @Override
                    public void onTimeout(BeaconSignal expiredSignal) {
                        // Removing the entry drops a beacon that stops being ranged out of later
                        // onProcess passes.
                        locationBeaconSignals.remove(expiredSignal.getUid());
                    }
                });
                signal.setLocation(beaconLocation);
                signal.putSignalWithRSSI(beacon.getRssi(), beacon.getDistance());
                locationBeaconSignals.put(beacon.getUID(), signal);
            }
        }
        // Cleared after folding, so each buffered beacon is counted in one tick only.
        cacheBeacons.clear();
    }


    public void debugLogging(AlriRexLocation location) {
        // Writes one JSON file per call under files/logs/location, named by the current epoch
        // second, holding the fix's point, coordinate, floor level, accuracy and floor certainty.
        long currentTimeStamp = System.currentTimeMillis() / 1000L;
        File baseFolder = new File(context.getFilesDir(), "logs");
        File deviceCoordinateFolder = new File(baseFolder, "location");
        // Two calls within the same second target the same file name.
        File file = new File(deviceCoordinateFolder, currentTimeStamp + ".json");
        try {
            JSONArray beaconsJsonArray = new JSONArray();

            HashMap<String, Object> outputData = new HashMap<>();
            // Numbers are written as strings, except the floor level and the certainty.
            outputData.put("x", "" + location.getPoint().x);
            outputData.put("y", "" + location.getPoint().y);
            outputData.put("lat", "" + location.getCoordinate().getLatitude());
            outputData.put("lon", "" + location.getCoordinate().getLongitude());
            // A fix with device type 1 has no floor through getFloor, so its floor level is logged
            // as null.
            outputData.put("floor", location.getFloor() != null ? location.getFloor().getLevel() : null);
            outputData.put("accuracy", "" + location.getAccuracy());
            outputData.put("floor_certainty", location.getCertainty());
            JSONObject outputJsonObject = new JSONObject(outputData);

            JSONObject inputJsonObject = new JSONObject();
            inputJsonObject.put("beacons", beaconsJsonArray);

            JSONObject rootJsonObject = new JSONObject();
            rootJsonObject.put("input", inputJsonObject);
            rootJsonObject.put("output", outputJsonObject);

            // Any failure here, including a fix with no point, is logged rather than thrown.
            FileUtils.write(file, rootJsonObject.toString());
        } catch (Exception e) {
            Log.e(TAG, "failed to create debugLogging json: " + e.toString());
        }
    }
}
