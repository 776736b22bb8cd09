/*
 * Pairs a category identifier with that category's per-language name entries, which Gson writes as
 * "category_id" and "category". Poi builds one for each category id it can resolve.
 */
package com.zenmeria.zeelosdk.lite.mapui.model.external;

import com.google.gson.annotations.SerializedName;

import com.zenmeria.zeelosdk.lite.mapui.model.MapPoi;

import java.io.Serializable;
import java.util.List;

public class Category implements Serializable {
    @SerializedName("category_id")
    private int categoryId;
    @SerializedName("category")
    private List<MapPoi.PoiContext> category;

    public Category(int categoryId, List<MapPoi.PoiContext> category) {
        super();
        this.categoryId = categoryId;
        // The list reference is stored as passed, so getCategory() returns that same list object.
        this.category = category;
    }

    public List<MapPoi.PoiContext> getCategory() {
        return category;
    }

    public int getCategoryId() {
        return categoryId;
    }
}
