package com.zenmeria.zeelosdk.lite.mapui.model.external;

import E6.b;

import com.zenmeria.zeelosdk.lite.mapui.model.MapPoi;

import java.io.Serializable;
import java.util.List;

/**
 * Pairs a category id with its localized names; the list is stored and returned by reference, not
 * copied.
 */
public class Category implements Serializable {
    @b("category_id")
    private int categoryId;
    @b("category")
    private List<MapPoi.PoiContext> category;

    public Category(int categoryId, List<MapPoi.PoiContext> category) {
        super();
        this.categoryId = categoryId;
        this.category = category;
    }

    public List<MapPoi.PoiContext> getCategory() {
        return category;
    }

    public int getCategoryId() {
        return categoryId;
    }
}
