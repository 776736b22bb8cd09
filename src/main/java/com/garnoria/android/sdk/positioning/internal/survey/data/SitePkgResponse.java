/*
 * Site package response with versions, a url, the floor maps and a JSON config string that
 * decodeConfig decodes. Map in this file is the package's own map class, not java.util.Map, which
 * is not imported here.
 */
package com.garnoria.android.sdk.positioning.internal.survey.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class SitePkgResponse {
    private long confVersion;
    private String config;
    private List<Map> maps;
    private String url;
    private long version;

    /**
     * Reading values as Object lets a nested object parse instead of failing. Null values, strings
     * and arrays pass through the conversion unchanged, so a value typed String may still be a map
     * or a list at run time. A JsonSyntaxException is printed and gives null.
     */
    public HashMap<String, HashMap<String, String>> decodeConfig() {
        // Numbers keep their JSON text (-90 stays "-90", not -90.0)
        final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create();

        Type mapType = new TypeToken<HashMap<String, HashMap<String, Object>>>() {}.getType();
        HashMap<String, HashMap<String, String>> config = null;

        try {
            config = (HashMap) gson.fromJson(this.config, TypeToken.get(mapType));
            // A number or boolean value is held as its text, as the string map is read; an object
            // (a classifier's dictValue) stays a map
            if (config != null) {
                // A section that is JSON null is skipped, not dereferenced.
                for (HashMap values : config.values()) {
                    if (values != null) values.replaceAll((key, value) -> value instanceof Number || value instanceof Boolean ? value.toString() : value);
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        return config;
    }

    public long getConfVersion() {
        return confVersion;
    }

    public String getConfig() {
        return config;
    }

    public List<Map> getMaps() {
        return maps;
    }

    public String getUrl() {
        return url;
    }

    public long getVersion() {
        return version;
    }
}
