package com.zenmeria.zeelosdk.lite.mapui.model;

import E6.b;

import java.util.List;

/**
 * Read-only, with no setters. subCategories holds this same type, so categories nest to any depth;
 * walk it recursively and expect null where a list was never filled.
 */
public class PoiCategory {
    private @b("id") long identifier;
    private @b("visible_on_map") boolean visibleOnMap;
    private @b("external_id") String externalId;
    private @b("searchable") boolean searchable;
    private @b("name") List<MapPoi.PoiContext> name;
    private @b("image") String image;
    private @b("sub_categories") List<PoiCategory> subCategories;
    private @b("tag_ids") List<Integer> tagIds;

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
