/*
 * Runs the indoor map SDK in the service process and serves any number of remote clients over
 * Binder. A client calls joinPMPMap to register its IMapClient callback. The first join schedules
 * SDK setup on the main thread one second later, and the result reaches every registered client
 * through onInitMapResult; joins after a successful setup are answered directly. The SDK's
 * data-logging events go to all clients through the same lock-guarded broadcast. Query methods
 * turn SDK lists into JSON strings, except the POI list, which is written to a file whose path is
 * returned; onDestroy ends the whole process.
 */
package com.norvetro.indoor.map.flutter_plugin_indoor_map;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.util.function.Consumer;

import com.zenmeria.sands.activity.C1767a;
import com.zenmeria.syvolor.analyticssdk.AnalyticsManager;
import com.zenmeria.syvolor.analyticssdk.providers.AnalyticsProvider;
import com.norvetro.flutter_native_webview_page.BaseWebViewActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.pmp.mapsdk.cms.model.Maps;
import com.pmp.mapsdk.cms.model.sands.Area;
import com.pmp.mapsdk.cms.model.sands.Category;
import com.pmp.mapsdk.cms.model.sands.Poi;
import com.pmp.mapsdk.cms.model.sands.Tags;
import com.pmp.mapsdk.external.DataLoggingCallback;
import com.pmp.mapsdk.external.PMPMapSDK;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class Stub extends IMapService.Stub {
    private final static String TAG = "MapService";

    /**
     * The service that owns this binder, used for the application context, the files directory and
     * building the Gson serializer.
     */
    private final MapService mHost;
    /**
     * Registered clients; RemoteCallbackList drops an entry by itself when the client's process
     * dies.
     */
    private final RemoteCallbackList<IMapClient> mCallbacks;
    /**
     * RemoteCallbackList allows only one beginBroadcast/finishBroadcast pair at a time, so every
     * broadcast, including the alive-count query, takes this lock.
     */
    private final Lock mLock = new ReentrantLock();
    /**
     * True only after setup reported success; volatile because the main thread writes it while
     * binder threads read it.
     */
    private volatile boolean isInited;
    /**
     * Set when setup is scheduled and cleared by any result, so joins made while setup runs do not
     * schedule it again.
     */
    private volatile boolean isIniting;

    public Stub(MapService host) {
        super();
        mHost = host;
        mCallbacks = new RemoteCallbackList<>();
        isInited = false;
        isIniting = false;
    }

    /**
     * Kills the callback list so no further registrations are accepted, then ends the process,
     * which throws away all SDK state along with these flags.
     */
    public void onDestroy() {
        Log.w(TAG, "onDestroy");
        mCallbacks.kill();
        isInited = false;
        isIniting = false;
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * The lock is held while each client is called, so one slow client delays every other
     * broadcast and the alive count. Each consumer catches its own per-client errors, so one
     * failing client does not stop the loop.
     */
    private void _broadcast(RemoteCallbackList<IMapClient> callbacks, Consumer<IMapClient> consumer) {
        mLock.lock();
        try {
            final int count = callbacks.beginBroadcast();
            for (int i = 0; i < count; ++i) {
                consumer.accept(callbacks.getBroadcastItem(i));
            }
            callbacks.finishBroadcast();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * beginBroadcast counts only callbacks whose processes are still alive. The count is used for
     * logging only. It is a broadcast too, so it takes the same lock.
     */
    private int _getAliveClientCount() {
        mLock.lock();
        try {
            final int count = mCallbacks.beginBroadcast();
            mCallbacks.finishBroadcast();
            return count;
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void leavePMPMap(IMapClient subscriber) throws RemoteException {
        // Unregistering a client that was never registered has no effect.
        mCallbacks.unregister(subscriber);
        Log.w(TAG, "leavePMPMap : client remained has " + _getAliveClientCount());
    }

    /**
     * The flags are updated before clients are told. On failure both flags end up false, so the
     * next join schedules setup again.
     */
    private void _onInitMapResult(boolean success) {
        isInited = success;
        isIniting = false;
        _broadcast(mCallbacks, client -> {
            try {
                client.onInitMapResult(success);
            } catch (Throwable t) {
                Log.e(TAG, "_onInitMapResult", t);
            }
        });
    }

    /**
     * Synchronized so that checking and setting isIniting is atomic across concurrent binder
     * calls.
     */
    @Override
    public synchronized void joinPMPMap(IMapClient subscriber, int langID, String langCode, String langRegion, String langVariant,
                           String mapBaseWebUrl, double flutterAppBarHeight,
                           String mainClassName) throws RemoteException {
        // Unregistering first means a client that joins again keeps a single entry in the list.
        mCallbacks.unregister(subscriber);
        mCallbacks.register(subscriber);
        Log.w(TAG, "joinPMPMap : client has " + _getAliveClientCount());
        // Setup already succeeded, so only this client is answered and nothing is scheduled.
        if (isInited) {
            try {
                subscriber.onInitMapResult(true);
            } catch (Throwable t) {
                Log.e(TAG, "joinPMPMap", t);
            }
            return;
        }
        // This client is already registered, so it will get the broadcast when the pending setup
        // finishes.
        if (isIniting) {
            return;
        }
        isIniting = true;
        // Only the first join's language, base URL, app bar height and main class name reach
        // setup; arguments from later joins are ignored.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            _initPMPMap(mHost.getApplicationContext(), subscriber, langID, langCode, langRegion, langVariant,
                    mapBaseWebUrl, flutterAppBarHeight, mainClassName);
        }, 1000L);
    }

    /**
     * Runs on the main thread. Success is not reported here but later, when the SDK calls the
     * data-ready callback; any Throwable during setup reports failure to all clients.
     */
    private void _initPMPMap(Context context, IMapClient subscriber, int langID, String langCode, String langRegion, String langVariant,  String mapBaseWebUrl, double flutterAppBarHeight, String mainClassName) {
        try {
            Fresco.initialize(context);

            // An unknown class name is only logged, and setup goes on without a main activity
            // class.
            Class<?> mainClass = null;
            try {
                mainClass = Class.forName(mainClassName);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "_initPMPMap", e);
            }

            PMPMapSDK.onApplicationCreate((Application) context.getApplicationContext());
            if (mainClass != null) {
                PMPMapSDK.setMainActivityClass(mainClass);
            }
            AnalyticsManager.setup(context.getApplicationContext());
            AnalyticsProvider.setDefaultAnalyticsProvider(new AnalyticsProvider() {
                @Override
                public void logEvent(String s, Map<String, Object> map, int i) {
                    Log.w("地图", "s = " + s + ", map = " + map + ", i = " + i);
                }
            });

            // The SDK may call this from another thread, so the result is always delivered on the
            // main thread.
            PMPMapSDK.setSandsDataReadyCallback(() -> {
                if (Looper.getMainLooper() != Looper.myLooper()) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        _onInitMapResult(true);
                    });
                } else {
                    _onInitMapResult(true);
                }
            });
            PMPMapSDK.setLangID(langID, langCode, langRegion, langVariant);
            C1767a.setLang(context);

            PMPMapSDK.setOnBackButtonClickedCallback(pmpMapFragment -> {
                Activity activity = pmpMapFragment.getActivity();
                if (activity != null) {
                    activity.finish();
                }
            });
            // Opens a web detail page only for a known POI that has a detail page and a fragment
            // with a context. Example: language id 3, poiId A1, height 56.0 gives
            // base/sc/pillar/poi?poi_id=A1&flutterAppBarHeight=56.0&jumpType=webview_internal; ids
            // other than 2, 3 and 5 fall back to en.
            PMPMapSDK.setPMPSandsOpenDetailViewCallback((pmpSandsMapFragment, poiId) -> {
                Poi poi = PMPMapSDK.getPoiByExternalId(poiId);
                if (poi != null
                        && pmpSandsMapFragment != null
                        && pmpSandsMapFragment.getContext() != null
                        && poi.getDetailPage()) {
                    final int currentLangId = PMPMapSDK.getLangID();
                    String lang = (currentLangId == 2) ? "tc" : (currentLangId == 3) ? "sc" : (currentLangId == 5) ? "ko" : "en";
                    String poiUrl = String.format("%s/%s/pillar/poi?poi_id=%s&flutterAppBarHeight=%s&jumpType=webview_internal",
                            mapBaseWebUrl, lang, poiId, flutterAppBarHeight);
                    BaseWebViewActivity.Companion.startActivity(pmpSandsMapFragment.getContext(), Uri.parse(poiUrl), lang);
                }
            });
            PMPMapSDK.setOnDataLoggingCallback(new DataLoggingCallback() {
                @Override
                public void onDataLogging(String title, HashMap<String, Object> dataSources) {
                    // Events with a null title or null data are dropped. So are titles containing
                    // Navigate_System_Location in any letter case; every other event goes to all
                    // clients.
                    if (title != null && dataSources != null) {
                        if (title.toLowerCase().contains("Navigate_System_Location".toLowerCase())) {
                            return;
                        }
                        Log.d(TAG, "title = " + title+ ", dataSources = " + dataSources);
                        _broadcast(mCallbacks, (client)->{
                            try {
                                client.onDataLogging(title, dataSources);
                            } catch (Throwable t) {
                                Log.e(TAG, "setOnDataLoggingCallback", t);
                            }
                        });
                    }
                }
            });
            // Both theme colours are set to opaque black as ARGB, the share button is hidden, and
            // the edited settings are written back to the SDK.
            PMPMapSDK.MapUISetting mapUISetting = PMPMapSDK.getMapUISetting();
            mapUISetting.setThemeColor(0xFF000000);
            mapUISetting.setSandsThemeColor(0xFF000000);
            mapUISetting.setShowShareButton(false);
            PMPMapSDK.setMapUISetting(mapUISetting);
        } catch (Throwable e) {
            Log.e(TAG, "_initPMPMap", e);
            _onInitMapResult(false);
        }
    }

    /**
     * Runs on the calling binder thread rather than being posted to the main thread, and it
     * changes the SDK language at once.
     */
    @Override
    public void setLangId(int langId, String langCode, String region, String script) {
        Log.w(TAG, "setLangId : " + langId);
        PMPMapSDK.setLangID(langId, langCode, region, script);
        C1767a.setLang(mHost);
    }

    /**
     * Writes the POI list as JSON to files/sands_map_sdk/_poiList, overwriting it, and returns
     * that file's absolute path in every case. If fetching the list fails before the writer opens,
     * the file keeps its previous content.
     */
    @Override
    public String getPoiList() {
        Log.w(TAG, "getPoiList");
        File descDirFile =  mHost.getFilesDir();
        File file = new File(descDirFile, "sands_map_sdk");
        if (!file.exists()) {
            file.mkdirs();
        }
        File jsonFile = new File(file, "_poiList");
        if (!jsonFile.exists()) {
            try {
                jsonFile.createNewFile();
            } catch ( Throwable err) {
                Log.e(TAG, "getPoiList", err);
            }
        }
        JsonWriter jsonWriter = null;
        try {
            ArrayList<Poi> poiList = PMPMapSDK.getPoiList();
            // Opening with append set to false truncates the file, so a shorter list leaves no old
            // bytes behind.
            jsonWriter = new JsonWriter(new FileWriter(jsonFile, false));
            MapSdkJsonSerializers.createGsonObj(mHost).toJson(poiList, new TypeToken<List<Poi>>() {
            }.getType(), jsonWriter);
            jsonWriter.flush();
        } catch (Throwable err) {
            Log.e(TAG, "getPoiList", err);
        } finally {
            if (jsonWriter != null) {
                try {
                    jsonWriter.close();
                } catch (IOException ignored) {
                }
            }
        }
        return jsonFile.getAbsolutePath();
    }

    /**
     * Returns an empty string, not an empty JSON array, when the SDK call or serialization fails,
     * so callers must handle both.
     */
    @Override
    public String getCategoryList() {
        Log.w(TAG, "getCategoryList");
        String json = "";
        try {
            final ArrayList<Category> list = PMPMapSDK.getCategoryList();
            json = MapSdkJsonSerializers.createGsonObj(mHost).toJson(list, new TypeToken<List<Category>>(){}.getType());
        } catch (Throwable err) {
            Log.e(TAG, "getCategoryList", err);
        }
        return json;
    }

    /**
     * Same pattern as getCategoryList, but for all tags; failure gives an empty string.
     */
    @Override
    public String getTagList() {
        Log.w(TAG, "getTagList");
        String json = "";
        try {
            final ArrayList<Tags> list = PMPMapSDK.getTagList();
            json = MapSdkJsonSerializers.createGsonObj(mHost).toJson(list, new TypeToken<List<Tags>>(){}.getType());
        } catch (Throwable err) {
            Log.e(TAG, "getTagList", err);
        }
        return json;
    }

    /**
     * Hot search tags share the Tags type and the empty-string failure result of getTagList.
     */
    @Override
    public String getHotSearchTags() {
        Log.w(TAG, "getHotSearchTags");
        String json = "";
        try {
            final ArrayList<Tags> list = PMPMapSDK.getHotSearchTags();
            json = MapSdkJsonSerializers.createGsonObj(mHost).toJson(list, new TypeToken<List<Tags>>(){}.getType());
        } catch (Throwable err) {
            Log.e(TAG, "getHotSearchTags", err);
        }
        return json;
    }

    /**
     * Floors come from the SDK as Maps entries; failure gives an empty string.
     */
    @Override
    public String getFloorList() {
        Log.w(TAG, "getFloorList");
        String json = "";
        try {
            final ArrayList<Maps> list = PMPMapSDK.getFloorList();
            json = MapSdkJsonSerializers.createGsonObj(mHost).toJson(list, new TypeToken<List<Maps>>(){}.getType());
        } catch (Throwable err) {
            Log.e(TAG, "getFloorList", err);
        }
        return json;
    }

    /**
     * Areas follow the same pattern, with an empty string on failure.
     */
    @Override
    public String getAreasList() {
        Log.w(TAG, "getAreasList");
        String json = "";
        try {
            final ArrayList<Area> list = PMPMapSDK.getAreasList();
            json = MapSdkJsonSerializers.createGsonObj(mHost).toJson(list, new TypeToken<List<Area>>(){}.getType());
        } catch (Throwable err) {
            Log.e(TAG, "getAreasList", err);
        }
        return json;
    }

    @Override
    public String getPoiListWithDurationAndDistance() {
        Log.w(TAG, "getPoiListWithDurationAndDistance");
        Gson gson = MapSdkJsonSerializers.createGsonObj(mHost);
        // Starts from the JSON of an empty map, {}, so a null result or a failure yields {} rather
        // than an empty string. Each outer key maps to an inner map of float values.
        String json = gson.toJson(new HashMap<>(), new TypeToken<HashMap<String, HashMap<String, Float>>>(){}.getType());
        try {
            final HashMap<String, HashMap<String, Float>> poiMap = PMPMapSDK.getPoiListWithDurationAndDistance();
            if (poiMap != null) {
                json = gson.toJson(poiMap, new TypeToken<HashMap<String, HashMap<String, Float>>>(){}.getType());
            }
        } catch (Throwable err) {
            Log.e(TAG, "getPoiListWithDurationAndDistance", err);
        }
        return json;
    }


}
