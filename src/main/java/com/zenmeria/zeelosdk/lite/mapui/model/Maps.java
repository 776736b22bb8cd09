/*
 * Holds one map's settings and geometry. It is filled either by Gson through the SerializedName
 * keys or by the JSONObject constructor, which reads only a subset of them. The two routes treat
 * absent numbers differently: Gson keeps Java defaults (0, false, null), while the constructor's
 * optDouble yields NaN for a missing key. Fields that have no setter and that the constructor
 * never assigns are set only by Gson: the GPS corners and center, rotation, offsets, images, pixel
 * ratio and floor id.
 */
package com.zenmeria.zeelosdk.lite.mapui.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Maps {
    private @SerializedName("name") String name;
    private @SerializedName("default") boolean defaultProperty;
    private @SerializedName("background_color") String backgroundColor;
    private @SerializedName("path_color") String pathColor;
    private @SerializedName("map_width") double width;
    private @SerializedName("map_height") double height;
    private @SerializedName("static_map") boolean staticMap;
    /**
     * Kept as a double on both routes, so an integer id from JSON reads back as a value like 12.0.
     */
    private @SerializedName("id") double id;
    private @SerializedName("zoom_min") double zoomMin;
    private @SerializedName("zoom_max") double zoomMax;
    private @SerializedName("tile_size") double tileSize;
    private @SerializedName("tile_version") String tileVersion;
    /**
     * Never null after the JSONObject constructor, which starts from an empty list. Gson with an
     * absent key, or setDuplicatedTileIds(null), can leave it null.
     */
    private @SerializedName("duplicated_tile_ids") ArrayList<String> duplicatedTileIds;
    private @SerializedName("center") GPSCoordinate center;
    /**
     * Float here, while Venue.VenueMap keeps its own default location as int.
     */
    private @SerializedName("default_location_x") float defaultLocationX ;
    private @SerializedName("default_location_y") float defaultLocationY ;
    private @SerializedName("north_east") GPSCoordinate northEast;
    private @SerializedName("south_west") GPSCoordinate southWest;
    private @SerializedName("geo_rotation") double geoRotation ;
    private @SerializedName("geo_x_offset") double xOffset ;
    private @SerializedName("geo_y_offset") double yOffset ;
    private @SerializedName("map_images") ArrayList<MapImage> images;
    private @SerializedName("pixel_to_meter") double pixelToMeter ;
    /**
     * Boxed Integer, so an absent ext_floor_number stays null rather than 0, and unboxing it
     * without a check would throw.
     */
    private @SerializedName("ext_floor_number") Integer iaFloorId;

    /**
     * Reads thirteen keys. For example, {"id":3,"map_width":800} gives id 3.0 and width 800.0,
     * leaves height, zoom and tile size as NaN because optDouble returns NaN for missing keys, and
     * sets default and static_map to false.
     */
    public Maps (JSONObject jsonObject) {
        this.id = jsonObject.optDouble("id");

        this.pathColor = jsonObject.optString("path_color");
        this.backgroundColor = jsonObject.optString("background_color");
        // Created before parsing so the list exists even when neither branch adds an element.
        this.duplicatedTileIds = new ArrayList<>();
        JSONArray duplicatedTileIdsJsonArray = jsonObject.optJSONArray("duplicated_tile_ids");
        // An array adds each element as text, in order, keeping duplicates.
        if (duplicatedTileIdsJsonArray != null) {
            for (int i = 0 ; i < duplicatedTileIdsJsonArray.length(); i++) {
                String duplicatedTileId = duplicatedTileIdsJsonArray.optString(i);
                if (duplicatedTileId != null)
                    this.duplicatedTileIds.add(duplicatedTileId);
            }
        }
        else {
            // A non-array value, such as a single string or number, is read as text and stored as
            // the list's only element.
            String duplicatedTileId = jsonObject.optString("duplicated_tile_ids");
            if (duplicatedTileId != null)
                this.duplicatedTileIds.add(duplicatedTileId);
        }
        this.defaultProperty =jsonObject.optBoolean("default");
        this.width = jsonObject.optDouble("map_width");
        this.staticMap = jsonObject.optBoolean("static_map");
        this.zoomMin = jsonObject.optDouble("zoom_min");
        this.zoomMax = jsonObject.optDouble("zoom_max");
        this.height= jsonObject.optDouble("map_height");
        this.tileSize = jsonObject.optDouble("tile_size");
        this.tileVersion = jsonObject.optString("tile_version");
        this.name = jsonObject.optString("name");
    }

    /**
     * Leaves every field at its Java default. Gson uses this no-arg constructor, and the setters
     * can then fill the object.
     */
    public Maps() {

    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public GPSCoordinate getCenter() {
        return center;
    }

    public float getDefaultLocationX() {
        return defaultLocationX;
    }

    public float getDefaultLocationY() {
        return defaultLocationY;
    }

    public boolean getDefaultProperty() {
        return defaultProperty;
    }

    public ArrayList<String> getDuplicatedTileIds() {
        // Returns the stored list itself, so edits by the caller change this map's data.
        return duplicatedTileIds;
    }

    public double getGeoRotation() {
        return geoRotation;
    }

    public double getHeight() {
        return height;
    }

    public Integer getIaFloorId() {
        return iaFloorId;
    }

    public double getId() {
        return id;
    }

    public ArrayList<MapImage> getImages() {
        // Set only by Gson, and null when map_images was absent.
        return images;
    }

    public String getName() {
        return name;
    }

    public GPSCoordinate getNorthEast() {
        return northEast;
    }

    public String getPathColor() {
        return pathColor;
    }

    public double getPixelToMeter() {
        return pixelToMeter;
    }

    public GPSCoordinate getSouthWest() {
        return southWest;
    }

    public boolean getStaticMap() {
        return staticMap;
    }

    public double getTileSize() {
        return tileSize;
    }

    public String getTileVersion() {
        return tileVersion;
    }

    public double getWidth() {
        return width;
    }

    public double getXOffset() {
        return xOffset;
    }

    public double getYOffset() {
        return yOffset;
    }

    public double getZoomMax() {
        return zoomMax;
    }

    public double getZoomMin() {
        return zoomMin;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setDefaultProperty(boolean defaultProperty) {
        this.defaultProperty = defaultProperty;
    }

    /**
     * Replaces the reference without copying, so later changes to the caller's list show up here.
     */
    public void setDuplicatedTileIds(ArrayList<String> duplicatedTileIds) {
        this.duplicatedTileIds = duplicatedTileIds;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setId(double id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPathColor(String pathColor) {
        this.pathColor = pathColor;
    }

    public void setStaticMap(boolean staticMap) {
        this.staticMap = staticMap;
    }

    public void setTileSize(double tileSize) {
        this.tileSize = tileSize;
    }

    public void setTileVersion(String tileVersion) {
        this.tileVersion = tileVersion;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public void setZoomMax(double zoomMax) {
        this.zoomMax = zoomMax;
    }

    public void setZoomMin(double zoomMin) {
        this.zoomMin = zoomMin;
    }
}
