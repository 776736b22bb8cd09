/*
 * Describes one POI category, filled only by Gson since it has no constructor logic or setters.
 * Categories nest through sub_categories to form a tree.
 */
package com.zenmeria.zeelosdk.lite.mapui.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PoiCategory {
    private @SerializedName("id") long identifier;
    private @SerializedName("visible_on_map") boolean visibleOnMap;
    private @SerializedName("external_id") String externalId;
    private @SerializedName("searchable") boolean searchable;
    /**
     * Named by a list of MapPoi.PoiContext entries rather than a plain string, the same type Venue
     * uses for its name.
     */
    private @SerializedName("name") List<MapPoi.PoiContext> name;
    private @SerializedName("image") String image;
    /**
     * Each child is the same type, so walking the whole tree needs recursion. An absent key leaves
     * this null, not empty.
     */
    private @SerializedName("sub_categories") List<PoiCategory> subCategories;
    private @SerializedName("tag_ids") List<Integer> tagIds;

    public String getExternalId() {
        return externalId;
    }

    public long getIdentifier() {
        return identifier;
    }

    public String getImage() {
        return image;
    }

    public List<MapPoi.PoiContext> getName() {
        return name;
    }

    public boolean getSearchable() {
        return searchable;
    }


    public List<PoiCategory> getSubCategories() {
        return subCategories;
    }

    public List<Integer> getTagIds() {
        return tagIds;
    }

    public boolean getVisibleOnMap() {
        return visibleOnMap;
    }

}
