package com.garnoria.android.sdk.positioning;

/**
 * Plain holder of floor plan metadata. Only id, name and floorLevel are fixed; the other fields
 * can change after construction.
 */
public class LCFloorPlan {

    public   final String id;
    public   final String name;
    public   String url;
    public   final int floorLevel;
    public   int bitmapWidth;
    public   int bitmapHeight;
    public   float widthMeters;
    public   float heightMeters;
    public   float bearing;     // bearing of floorplan y axis vs true north
    /**
     * The corner coordinates are stored as given. Nothing here checks that they agree with center,
     * bearing or the metric size.
     */
    public   LCLatLng center;
    public   LCLatLng topLeft;
    public   LCLatLng bottomLeft;
    public   LCLatLng topRight;
    public   LCLatLng bottomRight;

    /**
     * @param id unique ID
     * @param name user-facing name
     * @param url URL of the floor plan
     * @param floorLevel floor level
     * @param bitmapWidth map width in pixels (px)
     * @param bitmapHeight map height in pixels (px)
     * @param widthMeters map width in meters (m)
     * @param heightMeters map height in meters (m)
     * @param bearing  map longitudinal axis direction relative to true
     *              north in degrees clockwise
     * @param center  center coordinates
     * @param topLeft the location of the top left pixel in the image
     * @param bottomLeft the location of the bottom left pixel in the image
     * @param topRight the location of the top right pixel in the image
     * @param bottomRight the location of the bottom right pixel in the image
     */
    public LCFloorPlan(
            String id, String name, String url, int floorLevel,
            int bitmapWidth, int bitmapHeight,
            float widthMeters, float heightMeters, float bearing, LCLatLng center,
            LCLatLng topLeft, LCLatLng bottomLeft, LCLatLng topRight, LCLatLng bottomRight) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.floorLevel = floorLevel;
        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;
        this.widthMeters = widthMeters;
        this.heightMeters = heightMeters;
        this.bearing = bearing;
        this.center = center;
        this.topLeft = topLeft;
        this.bottomLeft = bottomLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
    }

    /**
     * A floor plan minimal constructor; the coordinate arrays are not used.
     * @param id unique ID
     * @param name user-facing name
     * @param floorLevel floor level
     */
    public LCFloorPlan(
            String id, String name, int floorLevel,
            double[] pixelCoords, double[] latLngCoords) {
        // Both coordinate arrays are ignored. url, center and the corners stay null, and all sizes
        // and the bearing stay 0.
        this.id = id;
        this.name = name;
        this.floorLevel = floorLevel;
    }

    /**
     * @return floor level
     */
    public int getFloorLevel() {
        return this.floorLevel;
    }

    /**
     * @return the unique floor plan identifier string
     */
    public String getId() {
        return this.id;
    }

    /**
     * @return the user-facing name of the floor plan
     */
    public String getName() {
        return this.name;
    }

    /**
     * The image width in pixels, i.e. the number of pixels across the edges of the image.
     */
    public int getBitmapWidth() {
        return bitmapWidth;
    }

    /**
     * The image height in pixels, i.e. the number of pixels across the edges of the image.
     */
    public int getBitmapHeight() {
        return bitmapHeight;
    }

    /**
     * Always 0.
     */
    public float getPixelsToMeters() {
        // The ratio is not derived from the stored sizes. Callers needing a scale can compute one
        // from them; for example, 50 m over 1000 px gives 0.05 m per px.
        return 0.0f;
    }

    /**
     * The image width in meters (m)
     */
    public float getWidthMeters() {
        return widthMeters;
    }

    /**
     * The image height in meters (m)
     */
    public float getHeightMeters() {
        return heightMeters;
    }

    /**
     * The difference in bearing between the floor plan longitudinal axis
     * and true north vector in degrees.
     */
    public float getBearing() {
        return bearing;
    }

    /**
     * The (approximate) center of the floor plan
     */
    public LCLatLng getCenter() {
        return center;
    }

    /**
     * The location of the top left pixel in the floor plan
     */
    public LCLatLng getTopLeft() {
        return topLeft;
    }

    /**
     * The location of the bottom left pixel in the floor plan
     */
    public LCLatLng getBottomLeft() {
        return bottomLeft;
    }

    /**
     * The location of the top right pixel in the floor plan
     */
    public LCLatLng getTopRight() {
        return topRight;
    }

    /**
     * The location of the bottom right pixel in the floor plan
     */
    public LCLatLng getBottomRight() {
        return bottomRight;
    }

    /**
     * The URL of the floor plan
     * @hide
     */
    public String getUrl() { return  url; }

    @Override
    public String toString() {
        // The printed label is "IAFloorPlan", not the class name, and pixelsToMeters always prints
        // as 0.0.
        return "IAFloorPlan{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", floorLevel=" + floorLevel +
                ", bitmapWidth=" + bitmapWidth +
                ", bitmapHeight=" + bitmapHeight +
                ", pixelsToMeters=" + getPixelsToMeters() +
                ", widthMeters=" + widthMeters +
                ", heightMeters=" + heightMeters +
                ", bearing=" + bearing +
                ", center=" + center +
                ", topLeft=" + topLeft +
                ", bottomLeft=" + bottomLeft +
                ", topRight=" + topRight +
                ", bottomRight=" + bottomRight +
                '}';
    }


}
