/*
 * Response holding a config version, a trace id, a venue list and a JSON config string that
 * decodeConfig turns into a two-level map.
 */
package com.garnoria.android.sdk.positioning.internal.survey.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class LicenseResponse {
    private String confVersion;
    private String config;
    private String traceId;
    private List<Venue> venues;

    /**
     * Parses config as an object of objects whose values are read as strings, so a number or
     * boolean arrives as text while a nested object makes the parse fail. A JsonSyntaxException or
     * a null config gives null.
     */
    public HashMap<String, HashMap<String, String>> decodeConfig() {
        final Gson gson = new GsonBuilder().create();

        final Type mapType = new TypeToken<HashMap<String, HashMap<String, String>>>(){}.getType();
        HashMap<String, HashMap<String, String>> config = null;

        try {
            config = (HashMap) gson.fromJson(this.config, TypeToken.get(mapType));
        } catch (JsonSyntaxException e) {
            // Invalid config yields null
        }

        return config;
    }

    public String getConfVersion() {
        return confVersion;
    }

    public String getConfig() {
        return config;
    }

    public String getTraceId() {
        return traceId;
    }

    public List<Venue> getVenues() {
        return venues;
    }
}
