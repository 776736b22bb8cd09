package com.zenmeria.zeelosdk.lite.mapui.model.external;

import com.google.gson.annotations.SerializedName;

import com.zenmeria.zeelosdk.lite.mapui.model.MapPoi;

import java.io.Serializable;
import java.util.List;

/**
 * Pairs a tag id with its localized names; the list is kept by reference, not copied.
 */
public class Tag implements Serializable {
    @SerializedName("tag_id")
    private int tagId;
    @SerializedName("tag")
    private List<MapPoi.PoiContext> tag;

    public Tag(int tagId, List<MapPoi.PoiContext> tag) {
        super();
        this.tagId = tagId;
        this.tag = tag;
    }
}
