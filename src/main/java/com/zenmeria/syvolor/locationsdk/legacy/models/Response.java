/*
 * Gson model for the top-level payload: lists of maps, devices, UUIDs and device types, plus a map
 * scale and a list of floor filter IDs. A list missing from the JSON stays null, so callers must
 * check before iterating.
 */
package com.zenmeria.syvolor.locationsdk.legacy.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Response {

    private List<Map> maps;
    private List<Device> devices;
    private List<UUID> uuids;
    @SerializedName("map_device_types")
    private List<DeviceType> deviceTypes;
    /**
     * Read from map_scale; it stays 0 if the key is absent.
     */
    @SerializedName("map_scale")
    private double pixelPerMeter;
    @SerializedName("aos_change_floor_filters")
    private List<Long> floorFilteringList;


    public List<Map> getMaps() {
        return maps;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public List<UUID> getUuids() {
        return uuids;
    }

    public List<DeviceType> getDeviceTypes() {
        return deviceTypes;
    }

    public double getPixelPerMeter() {
        return pixelPerMeter;
    }

    public List<Long> getFloorFilteringList() {
        return floorFilteringList;
    }
}
