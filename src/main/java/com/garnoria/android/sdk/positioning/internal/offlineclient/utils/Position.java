package com.garnoria.android.sdk.positioning.internal.offlineclient.utils;

/**
 * A point on a floor map: x, y in the floor's map units, or longitude, latitude once converted to
 * WGS84. areaId names the floor; type tells what the point is, e.g. the switch type of a floor
 * switch point.
 */
public class Position {
    private final double x;
    private final double y;
    private String areaId;
    private final String type;

    /**
     * A point with no floor: areaId is empty.
     */
    public Position(double x, double y) {
        this(x, y, "");
    }

    public Position(double x, double y, String areaId) {
        this(x, y, areaId, null);
    }

    public Position(double x, double y, String areaId, String type) {
        this.x = x;
        this.y = y;
        this.areaId = areaId;
        this.type = type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public double dist(Position other) {
        return Math.hypot(x - other.x, y - other.y);
    }

    /**
     * This point in WGS84 as (longitude, latitude): the row [x, y, 1] times the floor's 3 by 2
     * matrix "transformation_wgs84". Null when the floor has no matrix.
     */
    public Position convertWGS84() {
        double[][] matrix = Settings.Site.floorWGS84TransMatrix.get(areaId);
        if (matrix == null) {
            return null;
        }
        return new Position(x * matrix[0][0] + y * matrix[1][0] + matrix[2][0],
                x * matrix[0][1] + y * matrix[1][1] + matrix[2][1], areaId, type);
    }

    @Override
    public String toString() {
        return "Position{x=" + x + ", y=" + y + ", areaId='" + areaId + "'}";
    }
}
