package com.norvetro.indoor.map.flutter_plugin_indoor_map;

import android.content.Context;

import com.google.gson.Gson;

/** The Gson that writes the map SDK's lists for the service's clients. */
final class MapSdkJsonSerializers {
    static Gson createGsonObj(Context context) {
        return new Gson();
    }
}
