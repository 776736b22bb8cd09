/*
 * Bridges an AlriRex-backed LocationManager and the PMP beacon SDK behind one
 * IndoorLocationListener. initBeacon builds beacon entries from the cached server response,
 * registers this object as a PMP delegate and calls startDetection. startDetection creates the
 * AlriRex manager once and restarts AlriRex updates and PMP ranging when the environment check
 * passes. Each AlriRex fix is mapped from floor level to map id, projected onto that map, tagged
 * with the last beacon type PMP reported, and posted to the listener. getSharedPMPManager must run
 * first because it fills the context, handler, PMP manager and PMPApplication that every other
 * method relies on.
 */
package com.zenmeria.pmpmap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;

import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.syvolor.locationsdk.LocationListener;
import com.zenmeria.syvolor.locationsdk.LocationManager;
import com.zenmeria.syvolor.locationsdk.location.LatLng;
import com.zenmeria.syvolor.locationsdk.location.Location;
import com.zenmeria.syvolor.locationsdk.locationAdapter.alrirex.AlriRexAdapter;
import com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration.FloorPlan;
import com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration.GeoConversion;
import com.google.gson.Gson;
import com.pmp.mapsdk.app.EnvironmentCheckCallback;
import com.pmp.mapsdk.cms.PMPServerManager;
import com.pmp.mapsdk.cms.model.Devices;
import com.pmp.mapsdk.cms.model.Maps;
import com.pmp.mapsdk.cms.model.ResponseData;
import com.pmp.mapsdk.external.PMPMapSDK;
import com.pmp.mapsdk.location.PMPApplication;
import com.pmp.mapsdk.location.PMPBackgroundStatus;
import com.pmp.mapsdk.location.PMPBeacon;
import com.pmp.mapsdk.location.PMPBeaconType;
import com.pmp.mapsdk.location.PMPLocation;
import com.pmp.mapsdk.location.PMPLocationManager;
import com.pmp.mapsdk.location.PMPLocationManagerError;
import com.pmp.mapsdk.location.PMPLocationManagerNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import map.enterprise.keewee.com.locationmanager.R;

/**
 * Shared singleton that turns AlriRex fixes into map x/y for the IndoorLocationListener and
 * also registers beacons with PMPLocationManager. Listener callbacks are posted to the main
 * thread.
 */
public class PMPIndoorLocationManager implements LocationListener, PMPLocationManagerNotifier {
    private static final String TAG = "PMPManager";
    private final String INDOOR_ATLAS_KEY = "YOUR_INDOOR_ATLAS_KEY";
    private final String INDOOR_ATLAS_SECRET = "YOUR_INDOOR_ATLAS_SECRET";
    // AlriRex floor level -> map id
    private final Map<String, Integer> alrirexTable = new HashMap<String, Integer>() {{
        put("-1", 45);
        put("0", 46);
        put("1", 47);
        put("2", 48);
        put("3", 49);
        put("4", 50);
        put("5", 51);
        put("6", 59);
    }};
    private static PMPIndoorLocationManager instance;
    private PMPLocationManager mgr;
    private PMPApplication pmpApp;
    public static final String BROADCAST_ZONE_ID = "BROADCAST_ZONE_ID";
    public static final String BROADCAST_INVALID_SESSION = "BROADCAST_INVALID_SESSION";
    public static final String BROADCAST_IS_BACKGROUND = "BROADCAST_IS_BACKGROUND";
    /**
     * These two corners and geoRotation define the georeferenced floor plan rectangle used for
     * every lat/lng to x/y conversion, whatever map is selected.
     */
    private final LatLng southWest = new LatLng(22.141940733799377, 113.55761698191596);
    private final LatLng northEast = new LatLng(22.150885071823776, 113.56696107391862);
    private final double geoRotation = 0.778;

    private LocationManager locationManager;
    private IndoorLocationListener locationListener;
    private Handler handler;
    private Context mContext;
    private int myActivityCount = 0;
    private Gson gson = new Gson();
    /**
     * Starts as Positioning and is replaced by whatever type PMP last reported, so fixes that
     * arrive before any PMP update are tagged Positioning.
     */
    private PMPBeaconType beaconType = PMPBeaconType.Positioning;


    public PMPIndoorLocationManager() {
    }

    /**
     * Builds a FloorPlan sized to the map's width and height truncated to int, with the fixed
     * corners and rotation, and lets GeoConversion project the coordinate into that plan's pixel
     * space.
     */
    private Pair<Double, Double> convertLatLngToXY(Maps map, LatLng latLng) {
        Pair<Double, Double> xyPair;
        if (northEast != null && southWest != null) {
            xyPair = GeoConversion.convertLatLngToPoint(new FloorPlan("", "", (int) map.getWidth(),
                    (int) map.getHeight(), geoRotation, 0, northEast, southWest, 1), latLng.getLatitude(), latLng.getLongitude());
        } else {
            xyPair = new Pair<>(0.0, 0.0);
        }
        return xyPair;
    }

    private List<PMPBeacon> getHardcodeBeacons() {
        List<PMPBeacon> beacons = new ArrayList<>();
        return beacons;
    }

    /**
     * Lazily created and not synchronized; only the first caller's context is used, reduced to its
     * application context, and the handler is bound to the main looper so listener callbacks run
     * on the UI thread.
     */
    public static PMPIndoorLocationManager getSharedPMPManager(Context appContext) {
        if (instance == null) {
            instance = new PMPIndoorLocationManager();

            instance.pmpApp = new PMPApplication();
            instance.mContext = appContext.getApplicationContext();
            instance.mgr = PMPLocationManager.getShared(appContext);
            instance.handler =  new Handler(appContext.getMainLooper());
        }
        return instance;
    }

    private void updateLocationInCoreEngine(final Maps map, final double x, final double y, final PMPBeaconType beaconType, Location location) {
        // A fix counts as outdoor when the SDK flags it so or when no map matched its floor; in
        // both cases only CoreEngine's indoor flag changes and the listener hears nothing.
        if ((location != null && location.isOutdoorLocation()) || map == null) {
            CoreEngine.getInstance().setIndoor(false);
        } else {
            CoreEngine.getInstance().setIndoor(true);
            // The map id is truncated and turned into a string for the floor, e.g. an id of 46.0
            // becomes "46".
            final PMPLocation pmpLocation = new PMPLocation(x, y, 0, (int) map.getId() + "");
            // A point with x or y equal to 0 is treated as having no usable position and is not
            // reported.
            if (locationListener != null && pmpLocation.getX() != 0 && pmpLocation.getY() != 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        locationListener.didIndoorLocationUpdated(beaconType, pmpLocation);
                    }
                });
            }
        }
    }

    public interface IndoorLocationListener {
        void didIndoorExitRegion();
        void didIndoorLocationUpdated(PMPBeaconType beaconType, PMPLocation pmpLocation);
        void didCompassUpdated(double heading);
    }

    @Override
    public void didCompassUpdated(double heading) {

    }

    @Override
    public void didError(PMPLocationManagerError pmpLocationManagerError) {

    }

    @Override
    public void didIndoorExitRegion() {

    }

    @Override
    public void didIndoorLocationUpdated(PMPBeaconType beaconType, PMPLocation pmpLocation) {
        // This keeps the latest beacon type from PMP ranging so the next AlriRex fix is tagged
        // with it. The default is Positioning.
        this.beaconType = beaconType;
    }

    @Override
    public void didIndoorTransmissionsUpdated(List<PMPBeacon> list) {

    }

    @Override
    public void didOutdoorLocationsUpdated() {

    }

    @Override
    public void didProximityEnterRegion(int major, int minor, double radius, double rssi) {
        // The proximity callback is forwarded with a flag that is true only when PMPApplication
        // reports the app as in the background.
        PMPBackgroundStatus status = getPmpApplication().getBgStatus();
        if (status == PMPBackgroundStatus.Background) {
            pmpApp.notifyProximityEnterRegionCallback(major, minor, radius, rssi, true);
        } else {
            pmpApp.notifyProximityEnterRegionCallback(major, minor, radius, rssi, false);
        }
    }

    @Override
    public void didProximityExitRegion(int regionId) {
        if (PMPMapSDK.getProximityCallback() != null) {
            PMPMapSDK.getProximityCallback().onProximityExitRegion(regionId);
        }
    }

    public PMPApplication getPmpApplication() {
        return pmpApp;
    }

    public void initBeacon() {
        // Expects PMPServerManager to already hold a server response; with none, reading the
        // devices throws before any beacon is registered.
        List<PMPBeacon> beaconList = new ArrayList<>();
        beaconList.addAll(getHardcodeBeacons());

        PMPLocationManager mgr = PMPLocationManager.getShared(mContext);
        mgr.setEnableLog(true);
        mgr.addDelegate(PMPIndoorLocationManager.this);

        ResponseData responseData = PMPServerManager.getShared(mContext).getServerResponse();
        List<Devices> beaconDevices = responseData.getDevices();
        // Each device contributes up to two beacons: one for its way-finding UUID and one for its
        // zonal push UUID, which is built with the extra argument 2; a device with neither
        // contributes nothing.
        for (Devices device : beaconDevices) {
            if (device.getBleWayFindingUuid() != null) {
                PMPBeacon wayFindingBeacon = new PMPBeacon(device, device.getBleWayFindingUuid(), responseData.getMapScale());
                beaconList.add(wayFindingBeacon);
            }
            if (device.getBleZonalPushUuid() != null) {
                PMPBeacon pushBeacon = new PMPBeacon(device, device.getBleZonalPushUuid(), 2, responseData.getMapScale());
                beaconList.add(pushBeacon);
            }
        }
        // The full list replaces the UUIDs PMP ranges for, and detection starts only after this,
        // so the delegate is registered before any ranging result can arrive.
        mgr.setProximityUUIDS(beaconList);
        startDetection();
    }

    @Override
    public void onEnterGeofence(LocationManager locationManager, ArrayList<String> arrayList) {

    }

    @Override
    public void onExitGeofence(LocationManager locationManager, ArrayList<String> arrayList) {
        // Called directly on the SDK's thread, not posted through the handler as location updates
        // are.
        if (locationListener != null) {
            locationListener.didIndoorExitRegion();
        }
    }

    @Override
    public void onLocationUpdate(LocationManager locationManager, Location location) {
        // Fixes are ignored until the server response with the map list has loaded.
        if (PMPServerManager.getShared().getServerResponse() == null || location == null) {
            return;
        }
        int mapId = 0;
        Maps map = null;
        if (location.getFloor() != null) {
            // An unknown floor level gives mapId 0, which matches no map, so the fix is then
            // reported as outdoor.
            Integer targetMapId = alrirexTable.get(String.valueOf(location.getFloor().getLevel()));
            mapId = targetMapId == null ? 0 : targetMapId;
            for (Maps m : PMPServerManager.getShared().getServerResponse().getMaps()) {

                // Map ids are stored as doubles, so they are truncated before comparing, e.g. 49.0
                // matches mapId 49.
                if (Double.valueOf(m.getId()).intValue() == mapId) {
                    map = m;
                    break;
                }
            }
        }

        // x and y stay 0 when no map was found; updateLocationInCoreEngine then takes the outdoor
        // branch because the map is null.
        double x = 0, y = 0;
        if (map != null) {
            LatLng latLng = new LatLng(location.getCoordinate().getLatitude(), location.getCoordinate().getLongitude());
            Pair<Double, Double> xyPair = convertLatLngToXY(map, latLng);
            x = xyPair.first;
            y = xyPair.second;
        }

        updateLocationInCoreEngine(map, x, y, beaconType, location);
    }

    @Override
    public void onOrientationChange(LocationManager locationManager, double degrees, double pitch, double roll, double translation) {

    }

    @Override
    public void onStatusChange(LocationManager locationManager, int status) {

    }

    @Override
    public void onUpdateHeading(LocationManager locationManager, double heading) {
        if (locationListener != null) {
            locationListener.didCompassUpdated(heading);
        }
    }

    /**
     * These setters forward to the PMP manager captured in getSharedPMPManager, so they throw a
     * NullPointerException on an instance made with the public constructor alone.
     */
    public void setBeaconAccuracyFilter(int newValue) {
        mgr.setBeaconAccuracyFilter(newValue);
    }

    public void setEnableBeaconAccuracyFilter(boolean enabled) {
        mgr.setEnableBeaconAccuracyFilter(enabled);
    }

    public void setEnableFloorSwitchingFilters(boolean enabled) {
        mgr.setEnableFloorSwitchingFilters(enabled);
    }

    public void setEnableKalmanFilter(boolean enabled) {
        mgr.setEnableKalmanFilter(enabled);
    }

    public void setEnableLog(boolean enabled) {
        mgr.setEnableLog(enabled);
    }

    public void setEnableLowPassFilter(boolean enabled) {
        mgr.setEnableLowPassFilter(enabled);
    }

    public void setEnableMaxNumOfBeaconsDetection(boolean enabled) {
        mgr.setEnableMaxNumOfBeaconsDetection(enabled);
    }

    public void setEnableMovingAverage(boolean enabled) {
        mgr.setEnableMovingAverage(enabled);
    }

    public void setEnableWalkingDetection(boolean enabled) {
        mgr.setEnableWalkingDetection(enabled);
    }

    public void setFloorSwitchingFilters(ArrayList<Integer> filters) {
        mgr.setFloorSwitchingFilters(filters);

        // Every value is followed by a comma, e.g. [1, 2, 3] is saved as "1,2,3," and an empty
        // list as "".
        String text = "";
        for (Integer val : filters) {
            text += val.intValue() + ",";
        }

        // commit writes synchronously, so the preference is on disk before this method returns.
        mContext.getSharedPreferences("PREF_PMP_LOCATION_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString(mContext.getString(R.string.Preference_Floor_Predict), text).commit();
    }

    /**
     * Only one listener is held; setting a new one replaces the previous one, and null stops all
     * callbacks.
     */
    public void setLocationListener(IndoorLocationListener listener) {
        this.locationListener = listener;
    }

    public void setLowPassFilterFactor(float newValue) {
        mgr.setLowPassFilterFactor(newValue);
    }

    public void setMaxNumOfBeaconsDetection(int num) {
        mgr.setMaxNumOfBeaconsDetection(num);
    }

    public void setNumOfFloorBeaconDetection(int num) {
        mgr.setNumOfFloorBeaconDetection(num);
    }

    public void setNumOfMovingAverageSample(int num) {
        mgr.setNumOfMovingAverageSample(num);
    }

    /**
     * The AlriRex LocationManager is built only on the first call. Its listener is the static
     * shared instance, so the singleton must already exist.
     */
    public void startDetection() {
        if (locationManager == null) {
            AlriRexAdapter alriRexAdapter = new AlriRexAdapter(
                    null,
                    mContext,
                    INDOOR_ATLAS_KEY,
                    INDOOR_ATLAS_SECRET
            );

            locationManager = new LocationManager(alriRexAdapter, mContext);
            locationManager.setListener(instance);
        }
        PMPLocationManager mgr = PMPLocationManager.getShared(mContext);
        // The checker is initialised before the check runs; the check may report support at once
        // through its return value, or later through the callback.
        EnvironmentChecker.init(mContext);
        // restart location updates now if ready, or later once the check reports success
        boolean isAdvertisingSupported = EnvironmentChecker.checkEnvironment(mContext, new EnvironmentCheckCallback() {
            @Override
            public void onResult(boolean ret) {
                // When the check succeeds later, both the AlriRex updates and PMP ranging are
                // stopped and then started again. This is the same restart as the immediate path,
                // so both paths may run it.
                if (ret) {
                    locationManager.stopLocationUpdate();
                    locationManager.startLocationUpdate();

                    PMPLocationManager mgr = PMPLocationManager.getShared(mContext);
                    mgr.stop();
                    mgr.start();
                }
            }
        });

        // The immediate path, taken when the check already reports support.
        if (isAdvertisingSupported) {
            locationManager.stopLocationUpdate();
            locationManager.startLocationUpdate();

            mgr.stop();
            mgr.start();
        }
    }

    /**
     * Must be called after getSharedPMPManager, since pmpApp is created there; every call
     * registers one more set of lifecycle callbacks, so repeated calls forward each event more
     * than once.
     */
    public void onCreate(Application application) {
        pmpApp.onCreate(application);
        // Forwards each activity lifecycle event to PMPApplication, which is where its foreground
        // or background status comes from for didProximityEnterRegion.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                pmpApp.onActivityCreated(activity, savedInstanceState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                pmpApp.onActivityStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                pmpApp.onActivityResumed(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                pmpApp.onActivityStopped(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                pmpApp.onActivitySaveInstanceState(activity, outState);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                pmpApp.onActivityPaused(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                pmpApp.onActivityDestroyed(activity);
                myActivityCount--;
            }
        });
    }
}
