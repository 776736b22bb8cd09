package com.zenmeria.zeelosdk.lite.mapui.model;

import com.google.gson.annotations.SerializedName;

/**
 * A language of the map data: the id its localised texts carry and its code, such as "zh-HK".
 */
public class Language {
    private @SerializedName("id") int id;
    private @SerializedName("code") String code;

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }
}
