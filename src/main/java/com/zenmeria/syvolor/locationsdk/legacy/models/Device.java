/*
 * Gson model for one device record: map ID, x and y position, major number, an optional ID and a
 * type ID, each read from the JSON key in its annotation.
 */
package com.zenmeria.syvolor.locationsdk.legacy.models;

import com.google.gson.annotations.SerializedName;

public class Device {

    @SerializedName("map_id")
    private int mapId;
    private double x;
    private double y;
    @SerializedName("major_no")
    private int major;
    /**
     * Boxed, so a missing or null JSON value stays null instead of becoming 0 as it does for the
     * int fields.
     */
    @SerializedName("ble_way_finding_uuid_id")
    private Integer bleWayFindingUuidID;
    @SerializedName("map_device_type_id")
    private int mapDeviceTypeID;

    public int getMapId() {
        return mapId;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public int getMajor() {
        return major;
    }

    public Integer getBleWayFindingUuidID() {
        return bleWayFindingUuidID;
    }

    public int getMapDeviceTypeID() {
        return mapDeviceTypeID;
    }
}
