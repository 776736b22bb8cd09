/*
 * Keeps one shared instance that validates the app's API key, obtains the service configuration
 * and then starts indoor and GPS positioning, relaying the engine's location, zone and heading
 * events to the app's listeners. getInstance reads the key (manifest metadata, else
 * SharedPreferences) and stores it in the MeldeliaLocationEngine. startLocationService first
 * triggers license validation; onPassValidation then, on the main thread, registers on EventBus
 * and either restarts indoor location with stored credentials or requests the service config over
 * HTTP. A later startLocationService, or the reset event it posts, checks foreground state and
 * permissions, then posts DetectionEvent or opens a permission screen; onEventStartDetection
 * starts the actual updates. The flags validated, passedValidation and serviceRequested carry
 * progress between these steps.
 */
package com.zenmeria.zeelosdk.lite.location;

import app.location.ConfigResponseCallback;
import app.location.GpsListener;
import app.location.PositioningCallback;
import app.location.MeldeliaLocationEngine;

import meldelia.license.LicenseValidator;
import meldelia.license.ValidationListener;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.zenmeria.zeelosdk.lite.location.event.DetectionEvent;
import com.zenmeria.zeelosdk.lite.location.event.ResetStartDetectionEvent;
import com.zenmeria.zeelosdk.lite.location.model.GPSLocation;
import com.zenmeria.zeelosdk.lite.location.model.Source;
import com.zenmeria.zeelosdk.lite.location.permission.BluetoothPermissionActivity;
import com.zenmeria.zeelosdk.lite.location.permission.PermissionRequest;
import com.garnoria.android.sdk.positioning.LCLocationRequest;
import com.garnoria.android.sdk.positioning.LCOrientationRequest;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import util.Conversions;

/**
 * As PositioningCallback it receives the engine's results, and as ValidationListener it receives
 * the LicenseValidator's outcomes set up in startValidation.
 */
public class MeldeliaLocationManager implements PositioningCallback, ValidationListener {
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    public static MeldeliaLocationManager instance;

    /**
     * A null listener here or in the next two fields means those events are dropped.
     */
    public MeldeliaLocationCallback locationCallback;
    public MeldeliaLocationZoneCallback zoneCallback;
    public MeldeliaLocationDirectionCallback directionCallback;
    /**
     * Handed to both permission activities as the IS_ENABLE_BATTERY_PERMISSION extra.
     */
    public boolean enableBatteryPermission = true;
    public MeldeliaLocationEngine locationSession;
    public Context context;
    /**
     * Set by startLocationService and cleared once a start proceeds; onEventResetLocationService
     * restarts the service only while it is true.
     */
    public boolean serviceRequested = false;
    /**
     * Set true on the main thread after validation passes and set false by either failure callback
     * and by the reset event; getInstance re-checks the key only while it is false.
     */
    public boolean validated = false;
    /**
     * Validation outcomes are posted here so EventBus registration, the config request setup and
     * toasts run on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by onPassValidation and consumed by startLocationService, which clears it, so each
     * successful start needs a fresh pass.
     */
    public boolean passedValidation = false;

    public void setEnableBatteryPermission(boolean enableBatteryPermission) {
        this.enableBatteryPermission = enableBatteryPermission;
    }

    /**
     * Looks up the manifest meta-data entry first and falls back to the "API_KEY" preference of
     * the "MeldeliaLiteSDK" SharedPreferences when the entry is missing or empty; returns null
     * when neither has a value. Lookup exceptions are printed, not thrown.
     */
    public static String readApiKey(Context context) {
        String apiKey = null;
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            if (aBundle != null) {
                apiKey = aBundle.getString("com.zenmeria.meldelia.sdk.api_key");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (apiKey == null || apiKey.isEmpty()) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MeldeliaLiteSDK", Context.MODE_PRIVATE);
            apiKey = sharedPreferences.getString("API_KEY", null);
        }
        return apiKey;
    }

    /**
     * Besides returning the singleton, checks the API key configuration and throws
     * RuntimeException when the manifest entry is absent or empty, so callers learn of a bad setup
     * on this call.
     */
    public static MeldeliaLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new MeldeliaLocationManager();
            // The engine is built with the context of the first caller only.
            instance.locationSession = new MeldeliaLocationEngine(context);
            // Defer validation — will be triggered when startLocationService() is called
        }
        if (!instance.validated) {
            String apiKey = readApiKey(context);
            // A whitespace-only key counts as absent, so "  " becomes null and is later rejected.
            if (apiKey != null) {
                if (apiKey.trim().isEmpty()) apiKey = null;
            }
            // A key equal to the one already stored in the engine is not stored again.
            if (apiKey != null && apiKey.equals(instance.locationSession.apiSecret)) {
                instance.validated = false;
            } else {
                // The manifest keys are scanned to tell "declared but empty" from "not declared";
                // a key found only in SharedPreferences still fails here when the manifest entry
                // is missing.
                boolean isHasApiKey = false;
                try {
                    ApplicationInfo ai = context.getPackageManager()
                            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle aBundle = ai.metaData;
                    // When metaData is null, keySet throws NullPointerException, which is caught,
                    // leaving isHasApiKey false so the "no configure" error below is thrown.
                    Set<String> keySet = aBundle.keySet();
                    for (String key: keySet) {
                        if ("com.zenmeria.meldelia.sdk.api_key".equals(key)) {
                            isHasApiKey = true;
                            break;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                if (isHasApiKey) {
                    if (apiKey == null) {
                        String errorMsg = "<meta-data android:name=\"com.zenmeria.meldelia.sdk.api_key\" android:value=\"\"> value is empty";
                        Log.e("MeldeliaMapSDK", errorMsg);
                        throw new RuntimeException(errorMsg);
                    }
                    // The key becomes the engine's apiSecret, later used in the service-config URL
                    // built in onPassValidation.
                    instance.locationSession.indoorEnabled = false;
                    instance.locationSession.apiSecret = apiKey;
                    // For example, key "abc" gives "meldelia_serviceconfig_abc.json".
                    instance.locationSession.configFileName = "meldelia_serviceconfig_" + apiKey + ".json";
                } else {
                    String errorMsg = "<meta-data> no configure android:name=\"com.zenmeria.meldelia.sdk.location_key\" and android:name=\"com.zenmeria.meldelia.sdk.location_secret\" or  android:name=\"com.zenmeria.meldelia.sdk.api_key\"";
                    Log.e("MeldeliaMapSDK", errorMsg);
                    throw new RuntimeException(errorMsg);
                }
            }
        }
        // The stored context is replaced by each caller's, and it is what startLocationService and
        // the toasts use.
        instance.context = context;
        return instance;
    }


    /**
     * Results come back through onPassValidation, onSignatureValidation and onLicenseValidation
     * because the validator is given this manager as its locationManager.
     */
    public final void startValidation(Context context) {
        final String apiKey = readApiKey(context);
        LicenseValidator licenseValidator = new LicenseValidator(context, apiKey);
        licenseValidator.locationManager = this;
        synchronized (licenseValidator) {
            licenseValidator.validateAppSignature();
        }
    }

    /**
     * Sets the engine's convertToHk flag; onEventStartDetection reads it to add grid easting and
     * northing from Conversions.toHkGrid to the last known fix.
     */
    public void enableHK80(boolean enable) {
        this.locationSession.convertToHk = enable;
    }

    @Override
    public void onDirectionUpdate(double angle) {
        // Passes the angle through unchanged; dropped when no direction listener is set.
        if (directionCallback != null) {
            directionCallback.onDirectionUpdate(angle);
        }
    }


    @Override
    public final void onLocationUpdate(com.zenmeria.zeelosdk.lite.location.model.Location location, GPSLocation gpsLocation, Source source) {
        Log.i("MyApplication", "Location App====> onLocationUpdate");
        // Forwards the engine's location, the GPS fix and its source in one call.
        if (locationCallback != null) {
            locationCallback.onUpdateLocation(location, gpsLocation, source);
        }
    }

    @Override
    public final void onZoneIn(String zoneId, String zoneName) {
        if (zoneCallback != null) {
            zoneCallback.onZoneIn(zoneId, zoneName);
        }
    }

    @Override
    public final void onZoneOut(String zoneId, String zoneName) {
        if (zoneCallback != null) {
            zoneCallback.onZoneOut(zoneId, zoneName);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops delivery.
     */
    public void setLocationListener(MeldeliaLocationCallback listener) {
        this.locationCallback = listener;
    }

    public void setLocationZoneListener(MeldeliaLocationZoneCallback listener) {
        this.zoneCallback = listener;
    }

    public void setMeldeliaLocationDirectionCallback(MeldeliaLocationDirectionCallback listener) {
        this.directionCallback = listener;
    }

    /**
     * Runs in two phases: without a passed validation it only starts validation, and the service
     * proper continues only if passedValidation and indoorEnabled are both true when checked
     * below.
     */
    public synchronized void startLocationService() {
        serviceRequested = true;
        if (!passedValidation) {
            startValidation(context);
        }
        if (passedValidation && locationSession.indoorEnabled) {
            // Clearing both flags means the next start runs validation again.
            serviceRequested = false;
            passedValidation = false;
            // register runs only when isRegistered is false, so repeated starts don't repeat it.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
                Log.i("MyApplication", "Location App====> is restart 3");
            }
            // Updates are stopped before the listener is rebound so a previous session does not
            // keep delivering alongside the new one.
            this.locationSession.stopLocationUpdates();
            locationSession.listener = this;


            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            // the last process entry of this package decides
            boolean isBackground = false;
            // A null process list leaves isBackground false, so the foreground path is taken.
            if (runningProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    if (processInfo.processName.equals(context.getApplicationContext().getPackageName())){
                        isBackground = processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    }
                }
            }


            // In the background, a DetectionEvent is posted only when fine location and both
            // Bluetooth permissions are granted; it reaches onEventStartDetection because this
            // manager was registered above.
            if (isBackground) {
                if (context.checkSelfPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        ==  PackageManager.PERMISSION_GRANTED
                        && context.checkSelfPermission(
                        android.Manifest.permission.BLUETOOTH_SCAN)
                        == PackageManager.PERMISSION_GRANTED
                        && context.checkSelfPermission(
                        android.Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED) {

                    Log.i("MyApplication", "Detection====> is start");
                    EventBus.getDefault().post(new DetectionEvent());

                }
                // Independently of the check above, a missing background location permission opens
                // PermissionRequest with IS_BACKGROUND_PERMISSION set.
                if (context.checkSelfPermission(
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(context, PermissionRequest.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the stored context may be a
                    // non-Activity context, from which Android requires a new task to start an
                    // activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("IS_BACKGROUND_PERMISSION", true);
                    intent.putExtra("IS_ENABLE_BATTERY_PERMISSION", enableBatteryPermission);
                    context.startActivity(intent);
                }
            }
            else {
                // In the foreground no DetectionEvent is posted here: a missing Bluetooth
                // permission opens BluetoothPermissionActivity, otherwise PermissionRequest opens
                // without the background flag.
                if (context.checkSelfPermission(
                                android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                        || context.checkSelfPermission(
                        android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Intent intent2 = new Intent(context, BluetoothPermissionActivity.class);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent2.putExtra("IS_ENABLE_BATTERY_PERMISSION", enableBatteryPermission);
                    context.startActivity(intent2);
                } else {

                    Intent intent = new Intent(context, PermissionRequest.class);
                    intent.putExtra("IS_ENABLE_BATTERY_PERMISSION", enableBatteryPermission);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Detaches the engine's listener so later engine callbacks are no longer forwarded; EventBus
     * registration and the flags are left as they are.
     */
    public synchronized void stopLocationService() {
        this.locationSession.stopLocationUpdates();
        this.locationSession.listener = null;
    }

    @Override
    public void onPassValidation() {
        // Set at once so a startLocationService running before the posted block still sees the
        // pass.
        passedValidation = true;
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                validated = true;
                // Unlike startLocationService: unregister runs first when isRegistered is true,
                // then register runs every time.
                if (EventBus.getDefault().isRegistered(MeldeliaLocationManager.this)) {
                    EventBus.getDefault().unregister(MeldeliaLocationManager.this);
                }
                EventBus.getDefault().register(MeldeliaLocationManager.this);
                // When both indoor credentials are already held, indoor location restarts and
                // ResetStartDetectionEvent is posted, which onEventResetLocationService receives
                // through the registration above and may answer by calling startLocationService
                // again.
                MeldeliaLocationEngine locationSession = MeldeliaLocationManager.this.locationSession;
                String indoorKey = locationSession.indoorKey;
                if (indoorKey != null) {
                    String indoorSecret = locationSession.indoorSecret;
                    if (indoorSecret != null) {
                        locationSession.indoorEnabled = false;
                        locationSession.indoorKey = indoorKey;
                        locationSession.indoorSecret = indoorSecret;
                        locationSession.restartIndoorLocation();
                        EventBus.getDefault().post(new ResetStartDetectionEvent());
                        return;
                    }
                }
                // Otherwise the indoor credentials are cleared and fresh configuration is fetched;
                // note that the engine's apiKey field receives the endpoint and apiSecret keeps
                // the API key.
                String endPoint = Configure.endPoint;
                String apiKey = locationSession.apiSecret;
                String decryptKey = Configure.serviceCode;
                locationSession.indoorEnabled = false;
                locationSession.indoorKey = null;
                locationSession.indoorSecret = null;
                locationSession.apiKey = endPoint;
                locationSession.apiSecret = apiKey;
                locationSession.decryptKey = decryptKey;
                // Without an API key no request is made and the engine stays cleared.
                if (apiKey == null) {
                    return;
                }
                // The endpoint must end in "/" because none is inserted. For example, "E/" and key
                // "K" give "E/api/meldelia-api/service/getInfo/K?platform=aos".
                String url = locationSession.apiKey + "api/meldelia-api/service/getInfo/" + locationSession.apiSecret + "?platform=aos";
                OkHttpClient.Builder clientConfig = new OkHttpClient.Builder();
                TimeUnit unit = TimeUnit.SECONDS;
                // Connect, read and write each allow 60 seconds, and connection failures are
                // retried.
                clientConfig.connectTimeout(60L, unit);
                clientConfig.readTimeout(60L, unit);
                clientConfig.writeTimeout(60L, unit);
                clientConfig.retryOnConnectionFailure(true);
                OkHttpClient client = clientConfig.build();
                Request.Builder builder = new Request.Builder();
                builder.get();
                builder.url(url);
                Request request = builder.build();
                // The call is asynchronous; ConfigResponseCallback receives the response together
                // with the engine it should update.
                client.newCall(request).enqueue(new ConfigResponseCallback(locationSession));
            }
        });
    }

    @Override
    public void onSignatureValidation(final boolean isSignature) {
        // Only a failed check acts; a passed signature check changes nothing here.
        if(!isSignature){
            instance.validated = false;
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Log.e("MeldeliaLocationManager", "MeldeliaLocationSDK Signature verification failed");
                    // The toast is posted to the main handler because Toast needs a Looper thread.
                    Toast.makeText(context, "MeldeliaLocationSDK signature verification failed. Please try again or contact developer support.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onLicenseValidation(final boolean isValid) {
        // A failed license clears validated so the next getInstance re-checks the key; a valid
        // result changes nothing here.
        if (!isValid) {
            instance.validated = false;
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Log.e("MeldeliaLocationManager", "License verification failed");
                    Toast.makeText(context, "MeldeliaLocationSDK License verification failed. Please try again or contact developer support.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Subscribe
    public void onEventResetLocationService(ResetStartDetectionEvent event) {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        instance.validated = false;
        if (serviceRequested && locationSession.indoorEnabled) {
            Log.i("MyApplication", "Location App====> startLocationService");
            startLocationService();
        }
    }

    // starts indoor and GPS location updates

    @Subscribe
    public void onEventStartDetection(DetectionEvent event) {
        // Handles the DetectionEvent posted from startLocationService, and does nothing except
        // unregister when indoor positioning is disabled.
        Log.i("MyApplication", "Location App====> onEventStartDetection");

        // start indoor positioning
        if (this.locationSession.indoorEnabled) {
            // The indoor manager is created on demand; if it is still null afterwards, the indoor
            // requests below are skipped.
            if (locationSession.locationManager == null) {
                locationSession.restartIndoorLocation();
            }
            // Stopping first keeps a repeated detection from stacking a second set of update
            // requests.
            locationSession.stopLocationUpdates();

            if (locationSession.locationManager != null) {
                locationSession.locationManager.requestLocationUpdates(LCLocationRequest.create(), locationSession);
                locationSession.locationManager.registerRegionListener(locationSession);
                LCOrientationRequest orientationRequest = new LCOrientationRequest(10.0d, 10.0d);
                locationSession.locationManager.registerOrientationListener(orientationRequest, locationSession);
            }
            // The system LocationManager is fetched once and kept on the engine.
            if (locationSession.systemLocationManager == null) {
                locationSession.systemLocationManager = (LocationManager) locationSession.context.getSystemService(Context.LOCATION_SERVICE);
            }
            // Either fine or coarse location permission is enough to start GPS updates.
            if (locationSession.context.checkSelfPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                    || locationSession.context.checkSelfPermission(
                        Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED) {
                locationSession.gpsListener = new GpsListener(locationSession);
                Criteria criteria = new Criteria();
                String bestProvider = locationSession.systemLocationManager.getBestProvider(criteria, true);
                Location lastKnownLocation = locationSession.systemLocationManager.getLastKnownLocation(bestProvider);
                // Seeds the engine's GPS fix from the last known position with floor level 0, so a
                // value exists before the first update arrives.
                if (lastKnownLocation != null) {
                    locationSession.gpsLocation.setLatitude(lastKnownLocation.getLatitude());
                    locationSession.gpsLocation.setLongitude(lastKnownLocation.getLongitude());
                    locationSession.gpsLocation.setHorizontalAccuracy(lastKnownLocation.getAccuracy());
                    locationSession.gpsLocation.setDirection(lastKnownLocation.getBearing());
                    locationSession.gpsLocation.setDirectionAccuracy(lastKnownLocation.getBearingAccuracyDegrees());
                    locationSession.gpsLocation.setFloorlevel(0.0d);
                    if (locationSession.convertToHk) {
                        double[] hkGrid = Conversions.toHkGrid(locationSession.gpsLocation.getLatitude(), locationSession.gpsLocation.getLongitude());
                        // Index 0 of the grid result is stored as easting and index 1 as northing.
                        locationSession.gpsLocation.setHkE(hkGrid[0]);
                        locationSession.gpsLocation.setHkN(hkGrid[1]);
                    }
                }
                // With GPS enabled the best enabled provider is used, otherwise "network"; 0 ms
                // and 0 m mean updates are not throttled by time or distance.
                if (locationSession.systemLocationManager.isProviderEnabled("gps")) {
                    locationSession.systemLocationManager.requestLocationUpdates(bestProvider, 0L, 0.0f, locationSession.gpsListener);
                } else {
                    locationSession.systemLocationManager.requestLocationUpdates("network", 0L, 0.0f, locationSession.gpsListener);
                }
            }

        }

        // Unregistering here means each registration handles at most one DetectionEvent;
        // startLocationService or onPassValidation registers again.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
