package com.zenmeria.zeelosdk.lite.mapui.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A POI tag of the map data with its localised names.
 */
public class Tag {
    private @SerializedName("id") int id;
    private @SerializedName("name") List<MapPoi.PoiContext> name;

    public int getId() {
        return id;
    }

    public List<MapPoi.PoiContext> getName() {
        return name;
    }
}
