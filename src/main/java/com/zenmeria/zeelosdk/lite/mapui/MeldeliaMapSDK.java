/*
 * Static entry point for the map UI. initialize must run first: it stores the Application,
 * validates the API key and starts a Request. Until then every other map call throws, except the
 * language, debug and preview-id calls. openMap and focusPoiOnMap launch the map activity only
 * when the signature and license flags are both true, passing the debug flag and the language code
 * as intent extras. closeMap broadcasts a close event and notifies an optional callback, and
 * getAllPois turns cached map data into Poi objects in the current language.
 */
package com.zenmeria.zeelosdk.lite.mapui;

import B.Request;

import helper.MapDataHelper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zenmeria.zeelosdk.lite.mapui.event.ClosedMapEvent;
import com.zenmeria.zeelosdk.lite.mapui.model.MapPoi;
import com.zenmeria.zeelosdk.lite.mapui.model.Response;
import com.zenmeria.zeelosdk.lite.mapui.model.external.Poi;
import com.zenmeria.zeelosdk.lite.mapui.view.MeldeliaMapActivity;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MeldeliaMapSDK {

    /**
     * Both values are read only when a map is launched and in getAllPois, so a change applies to
     * the next call and not to an activity already showing.
     */
    private static boolean isDebug;
    private static String languageCode = "en";


    public static Application application;

    public static void initialize(Application application) {
        // The new Environment copies Configure's current switches; its apiKey is then overwritten
        // from the manifest in the overload below.
        initialize(application, new Configure.Environment());
    }

    public static void initialize(Application application, Configure.Environment environment) {
        MeldeliaMapSDK.application = application;

        if (environment != null) {
            // The key is assigned to the environment before it is validated. A null key throws,
            // and so does a blank value such as "   ", because trim() leaves it empty.
            String apiKey = getApiKey(application);
            environment.apiKey = apiKey;
            if (apiKey == null) {
                String message = "<meta-data> no configure android:name=\"com.zenmeria.meldelia.sdk.api_key\"";
                Log.e("MeldeliaMapSDK", message);
                throw new RuntimeException(message);
            } else if (apiKey.trim().isEmpty()) {
                String message = "<meta-data android:name=\"com.zenmeria.meldelia.sdk.api_key\" android:value=\"\"> value is empty";
                Log.e("MeldeliaMapSDK", message);
                throw new RuntimeException(message);
            }
            Configure.setupEnvironment(environment);
        }
        // Without an environment, the key already configured is checked.
        Request request = new Request(application, environment != null ? environment.apiKey : Configure.getApiKey());
        // The listener is attached before start so that it is already in place when the request
        // runs.
        request.listener = new InitListener();
        synchronized (request) {
            request.start();
        }
    }

    /**
     * Both flags start false, so openMap and focusPoiOnMap only log and show a toast until
     * something sets both to true.
     */
    public static boolean isSignaturePass = false;
    public static boolean isLicensePass = false;

    public static final class InitListener {
    }

    public static String focusPoi;

    /**
     * The id is stored in focusPoi before the checks, so a refused call leaves it holding the
     * requested id, e.g. "42" for 42. A successful call clears it and sends the id as the int
     * "POI" extra instead.
     */
    public static void focusPoiOnMap(int poiId) {
        isCallInitialize();
        focusPoi = String.valueOf(poiId);
        if (!isSignaturePass) {
            Log.e("MeldeliaLocationManager", "Signature verification failed");
            Toast.makeText(application, "App signature verification failed. Please try again or contact developer support.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isLicensePass) {
            Log.e("MeldeliaLocationManager", "License verification failed");
            Toast.makeText(application, "App license verification failed. Please try again or contact developer support.", Toast.LENGTH_SHORT).show();
            return;
        }
        focusPoi = null;
        Intent intent = new Intent(application, MeldeliaMapActivity.class);
        intent.putExtra("POI", poiId);
        intent.putExtra("isDebug", isDebug);
        intent.putExtra("Language", languageCode);
        // The Application is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK for this
        // start; REORDER_TO_FRONT brings an already running map activity forward instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        application.startActivity(intent);
    }

    public static void openMap() {
        isCallInitialize();
        if (!isSignaturePass) {
            Log.e("MeldeliaLocationManager", "Signature verification failed");
            Toast.makeText(application, "App signature verification failed. Please try again or contact developer support.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isLicensePass) {
            Log.e("MeldeliaLocationManager", "License verification failed");
            Toast.makeText(application, "App license verification failed. Please try again or contact developer support.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(application, MeldeliaMapActivity.class);
        intent.putExtra("isOpen", true);
        intent.putExtra("isDebug", isDebug);
        intent.putExtra("Language", languageCode);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        application.startActivity(intent);
    }

    public static void closeMap() {
        isCallInitialize();
        // Subscribers on the default EventBus receive the event before the callback runs; the
        // callback gets null because its type is Void.
        EventBus.getDefault().post(new ClosedMapEvent());
        if (closeMapCallback != null) {
            closeMapCallback.callback(null);
        }
    }

    /**
     * Holds a single callback: a later setCloseMapCallback call replaces it, and passing null
     * stops the notification.
     */
    private static MeldeliaMapCallback<Void> closeMapCallback;

    public static void setCloseMapCallback(MeldeliaMapCallback<Void> callback) {
        isCallInitialize();
        closeMapCallback = callback;
    }

    /** Sets whether the map is opened in debug mode. */
    public static void switchMapDebugMode(Boolean on) {
        // A null argument throws NullPointerException when it is unboxed into the boolean field.
        isDebug = on;
    }

    public static void setLanguage(String languageCode) {
        MeldeliaMapSDK.languageCode = languageCode;
    }

    /**
     * switchMapDebugMode, setLanguage and getPreViewId skip this check and so work before
     * initialize; the other public calls in this class throw.
     */
    private static void isCallInitialize() {
        if (application == null) {
            throw new RuntimeException("initialize(application) method is not called for MeldeliaMapSDK");
        }
    }

    public static List<Poi> getAllPois() {
        isCallInitialize();
        // The helper singleton is created lazily, and its context is reset to the Application on
        // every call before the response is read.
        if (MapDataHelper.instance == null) {
            MapDataHelper.instance = new MapDataHelper(7);
        }
        MapDataHelper repository = MapDataHelper.instance;
        repository.context = application;
        Response response = repository.getResponseData();
        List<Poi> resultPois;
        // A null response, a null POI list and an empty POI list all yield a new empty list, never
        // null.
        if (response == null || response.getPois() == null || response.getPois().isEmpty()) {
            resultPois = new ArrayList<>(0);
        } else {
            resultPois = new ArrayList<>(response.getPois().size());
            // Each MapPoi is wrapped in order together with the shared lookup tables and the
            // current language code, so a response with 3 POIs yields a list of 3.
            for (MapPoi mapPoi : response.getPois()) {
                Poi poi = new Poi(mapPoi,
                        response.getVenues(),
                        response.getLanguages(),
                        response.getTags(),
                        response.getPoiCategories(),
                        response.getOrdering(),
                        languageCode);
                resultPois.add(poi);
            }
        }
        return resultPois;
    }

    public static String getPreViewId(Context context) {
        // Returns null when nothing was stored under the preview-id key in the same private
        // preferences file that getApiKey falls back to.
        SharedPreferences sp = context.getSharedPreferences("MeldeliaLiteSDK", Context.MODE_PRIVATE);
        return sp.getString("MELDELIA_PREVIEW_ID", null);
    }

    /**
     * Tries the manifest meta-data key first. A missing bundle, a missing key, an empty value or a
     * caught lookup exception falls through to the "API_KEY" entry in private preferences, which
     * may itself be null.
     */
    private static String getApiKey(Application context) {
        String apikey = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            if (bundle != null) {
                apikey = bundle.getString("com.zenmeria.meldelia.sdk.api_key");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (apikey == null || apikey.isEmpty()) {
            SharedPreferences sp = context.getSharedPreferences("MeldeliaLiteSDK", Context.MODE_PRIVATE);
            apikey = sp.getString("API_KEY", null);
        }
        return apikey;
    }
}
