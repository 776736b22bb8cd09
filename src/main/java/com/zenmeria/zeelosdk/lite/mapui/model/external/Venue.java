/*
 * Pairs a venue id with that venue's per-language name entries, which Gson writes as "venue_id"
 * and "venue". Poi creates one for each venue id that it finds in its lookup list.
 */
package com.zenmeria.zeelosdk.lite.mapui.model.external;

import com.google.gson.annotations.SerializedName;

import com.zenmeria.zeelosdk.lite.mapui.model.MapPoi;

import java.io.Serializable;
import java.util.List;

public class Venue implements Serializable {
    @SerializedName("venue_id")
    private int venueId;
    @SerializedName("venue")
    private List<MapPoi.PoiContext> venue;

    public Venue(int venueId, List<MapPoi.PoiContext> venue) {
        super();
        this.venueId = venueId;
        // The list reference is stored as passed, so getVenue() returns that same list object.
        this.venue = venue;
    }

    public List<MapPoi.PoiContext> getVenue() {
        return venue;
    }

    public int getVenueId() {
        return venueId;
    }
}
