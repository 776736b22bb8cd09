/*
 * Stand-in for the PMP indoor map SDK's entry point, with only the members the map service
 * calls. onApplicationCreate loads the map data file (assets/pmp_map_data.json: floors, areas,
 * categories, tags, POIs), then runs the data-ready callback; the lists answer from that data and
 * are empty before it. The SDK's screens are not rebuilt: their callbacks and UI setting are kept
 * for PMPMapFragment. There is no positioning here, so no POI has a walking duration or distance.
 */
package com.pmp.mapsdk.external;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.pmp.mapsdk.cms.model.Maps;
import com.pmp.mapsdk.cms.model.sands.Area;
import com.pmp.mapsdk.cms.model.sands.Category;
import com.pmp.mapsdk.cms.model.sands.Poi;
import com.pmp.mapsdk.cms.model.sands.Tags;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class PMPMapSDK {
    public interface OnBackButtonClickedCallback {
        void onBackButtonClicked(PMPMapFragment fragment);
    }

    public interface PMPSandsOpenDetailViewCallback {
        void openDetailView(PMPMapFragment fragment, String poiExternalId);
    }

    public static final class MapUISetting {
        private int themeColor;
        private int sandsThemeColor;
        private boolean showShareButton = true;

        public void setThemeColor(int color) {
            themeColor = color;
        }

        public void setSandsThemeColor(int color) {
            sandsThemeColor = color;
        }

        public void setShowShareButton(boolean show) {
            showShareButton = show;
        }
    }

    private static final String DATA_FILE = "pmp_map_data.json";
    private static final String TAG = "PMPMapSDK";

    private static final class MapData {
        ArrayList<Maps> floors = new ArrayList<>();
        ArrayList<Area> areas = new ArrayList<>();
        ArrayList<Category> categories = new ArrayList<>();
        ArrayList<Tags> tags = new ArrayList<>();
        ArrayList<Poi> pois = new ArrayList<>();
    }

    private static volatile MapData data = new MapData();
    private static Runnable dataReadyCallback;
    private static int langId = 1;
    private static Locale locale = Locale.ENGLISH;
    private static Class<?> mainActivityClass;
    private static MapUISetting mapUISetting = new MapUISetting();
    static OnBackButtonClickedCallback onBackButtonClickedCallback;
    static PMPSandsOpenDetailViewCallback openDetailViewCallback;
    static DataLoggingCallback dataLoggingCallback;

    /** Reads the data file on a thread of its own; the data and the callback come on the main thread. */
    public static void onApplicationCreate(Application application) {
        data = new MapData();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (Reader reader = new InputStreamReader(application.getAssets().open(DATA_FILE), StandardCharsets.UTF_8)) {
                MapData loaded = new Gson().fromJson(reader, MapData.class);
                main.post(() -> {
                    data = loaded;
                    if (dataReadyCallback != null) {
                        dataReadyCallback.run();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "map data not loaded", e);
            }
        }).start();
    }

    public static void setSandsDataReadyCallback(Runnable callback) {
        dataReadyCallback = callback;
    }

    public static void setMainActivityClass(Class<?> activityClass) {
        mainActivityClass = activityClass;
    }

    public static void setLangID(int id, String language, String region, String variant) {
        langId = id;
        locale = new Locale(language, region, variant);
    }

    public static int getLangID() {
        return langId;
    }

    public static Locale getLocale() {
        return locale;
    }

    public static void setOnBackButtonClickedCallback(OnBackButtonClickedCallback callback) {
        onBackButtonClickedCallback = callback;
    }

    public static void setPMPSandsOpenDetailViewCallback(PMPSandsOpenDetailViewCallback callback) {
        openDetailViewCallback = callback;
    }

    public static void setOnDataLoggingCallback(DataLoggingCallback callback) {
        dataLoggingCallback = callback;
    }

    public static MapUISetting getMapUISetting() {
        return mapUISetting;
    }

    public static void setMapUISetting(MapUISetting setting) {
        mapUISetting = setting;
    }

    public static Poi getPoiByExternalId(String externalId) {
        for (Poi poi : data.pois) {
            if (poi.externalId.equals(externalId)) {
                return poi;
            }
        }
        return null;
    }

    public static ArrayList<Poi> getPoiList() {
        return data.pois;
    }

    public static ArrayList<Category> getCategoryList() {
        return data.categories;
    }

    public static ArrayList<Tags> getTagList() {
        return data.tags;
    }

    public static ArrayList<Tags> getHotSearchTags() {
        ArrayList<Tags> hot = new ArrayList<>();
        for (Tags tag : data.tags) {
            if (tag.hotSearch) {
                hot.add(tag);
            }
        }
        return hot;
    }

    public static ArrayList<Maps> getFloorList() {
        return data.floors;
    }

    public static ArrayList<Area> getAreasList() {
        return data.areas;
    }

    /** POI external id to its "duration" and "distance" from the user: none without a position. */
    public static HashMap<String, HashMap<String, Float>> getPoiListWithDurationAndDistance() {
        return null;
    }
}
