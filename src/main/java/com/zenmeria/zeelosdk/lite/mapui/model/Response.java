/*
 * Top-level payload model. Gson maps each SerializedName key onto a list of venues, tags, POIs,
 * categories, maps, languages or device types, plus three scalars. Getters hand back the stored
 * lists directly and setters replace them whole, so a list shared with another holder can change
 * under it. Absent keys leave lists null and numbers zero.
 */
package com.zenmeria.zeelosdk.lite.mapui.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Response {
    private @SerializedName("venues") List<Venue> venues;
    private @SerializedName("tags") List<Tag> tags;
    private @SerializedName("pois") List<MapPoi> pois;
    private @SerializedName("poi_categories") List<PoiCategory> poiCategories;
    /**
     * Declared as ArrayList while venues, tags, pois and poi_categories use List, so setMaps and
     * setLanguages accept only an ArrayList.
     */
    private @SerializedName("maps") ArrayList<Maps> maps;
    private @SerializedName("languages") ArrayList<Language> languages;
    /**
     * Stored as int, while the other two scalars are doubles.
     */
    private @SerializedName("ordering") int ordering;
    /**
     * Kept as a double, so a JSON value of 5 reads back as 5.0.
     */
    private @SerializedName("map_num_recent_search") double mapNumRecentSearch;
    private @SerializedName("map_scale") double mapScale;
    private @SerializedName("map_device_types") ArrayList<MapDeviceTypes> mapDeviceTypes;

    public ArrayList<Language> getLanguages() {
        return languages;
    }

    public ArrayList<MapDeviceTypes> getMapDeviceTypes() {
        return mapDeviceTypes;
    }

    public double getMapNumRecentSearch() {
        return mapNumRecentSearch;
    }

    public double getMapScale() {
        return mapScale;
    }

    public ArrayList<Maps> getMaps() {
        return maps;
    }

    public int getOrdering() {
        return ordering;
    }

    public List<PoiCategory> getPoiCategories() {
        return poiCategories;
    }

    public List<MapPoi> getPois() {
        return pois;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public List<Venue> getVenues() {
        return venues;
    }

    public void setLanguages(ArrayList<Language> languages) {
        this.languages = languages;
    }

    public void setMapDeviceTypes(ArrayList<MapDeviceTypes> mapDeviceTypes) {
        this.mapDeviceTypes = mapDeviceTypes;
    }

    public void setMapNumRecentSearch(double mapNumRecentSearch) {
        this.mapNumRecentSearch = mapNumRecentSearch;
    }

    public void setMapScale(double mapScale) {
        this.mapScale = mapScale;
    }

    /**
     * Stores the caller's list reference without copying.
     */
    public void setMaps(ArrayList<Maps> maps) {
        this.maps = maps;
    }

    public void setOrdering(int ordering) {
        this.ordering = ordering;
    }

    public void setPoiCategories(List<PoiCategory> poiCategories) {
        this.poiCategories = poiCategories;
    }

    public void setPois(List<MapPoi> pois) {
        this.pois = pois;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public void setVenues(List<Venue> venues) {
        this.venues = venues;
    }
}
