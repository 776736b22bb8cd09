/*
 * Models a venue and its maps, deserialized by Gson from camelCase keys such as venueType,
 * venueMap and mapId, unlike the snake_case keys in Maps. Each VenueMap entry ties a map id to an
 * integer default location. Getters return the stored lists directly.
 */
package com.zenmeria.zeelosdk.lite.mapui.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Venue {

    private @SerializedName("name") List<MapPoi.PoiContext> name;

    private @SerializedName("id") int id;

    private @SerializedName("venueType") int venueType;

    /**
     * One entry per map in this venue, and null when the venueMap key is absent.
     */
    private @SerializedName("venueMap") List<VenueMap> venueMap;

    /**
     * Declared as a non-static inner class, so creating one in code needs an enclosing Venue
     * instance, e.g. venue.new VenueMap().
     */
    public class VenueMap{
        /**
         * An int, while Maps.getId returns a double, so matching a VenueMap to a Maps needs a
         * conversion, e.g. comparing mapId 7 with 7.0.
         */
        private @SerializedName("mapId") int mapId ;
        /**
         * Int coordinates, unlike the float default location fields in Maps.
         */
        private @SerializedName("defaultLocationX") int defaultLocationX ;
        private @SerializedName("defaultLocationY") int defaultLocationY ;

        public int getDefaultLocationX() {
            return defaultLocationX;
        }

        public int getDefaultLocationY() {
            return defaultLocationY;
        }

        public int getMapId() {
            return mapId;
        }

        public void setDefaultLocationX(int defaultLocationX) {
            this.defaultLocationX = defaultLocationX;
        }

        public void setDefaultLocationY(int defaultLocationY) {
            this.defaultLocationY = defaultLocationY;
        }

        public void setMapId(int mapId) {
            this.mapId = mapId;
        }
    }

    public int getId() {
        return id;
    }

    public List<MapPoi.PoiContext> getName() {
        return name;
    }


    public List<VenueMap> getVenueMap() {
        return venueMap;
    }

    public int getVenueType() {
        return venueType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(List<MapPoi.PoiContext> name) {
        this.name = name;
    }

    public void setVenueMap(List<VenueMap> venueMap) {
        this.venueMap = venueMap;
    }

    public void setVenueType(int venueType) {
        this.venueType = venueType;
    }


}
