package com.garnoria.android.sdk.positioning;

import org.json.JSONObject;

/**
 * POI 类
 */
public class LCPOI implements LCLatlngCompatible
{
    public final int floor;
    public final LCLatLng location;
    public final String name;
    public final JSONObject payload;

    /**
     * Keeps the given references as they are. The payload is a mutable JSONObject shared with the
     * caller.
     */
    public LCPOI(String id, int floor, LCLatLng location, String name, JSONObject payload) {
        this.floor = floor;
        this.location = location;
        this.name = name;
        this.payload = payload;
    }

    /**
     * 获得楼层
     * @return POI 楼层
     */
    public int getFloor(){
        return floor;
    }

    public String getId() {
        return null;
    }

    @Override
    public LCLatLngFloor getLatLngFloor() {
        // Builds a new LCLatLngFloor from location and floor on each call.
        return new LCLatLngFloor(location,floor);
    }

    /**
     * 获得经纬位置
     * @return POI 位置
     */
    public LCLatLng getLocation(){
        return location;
    }

    /**
     * 获得 POI 名字
     * @return POI 名字
     */
    public String getName(){
        // Never returns null: a null name reads as an empty string.
        return name == null ? "" : name;
    }

    /**
     * 得到 POI 自定义的信息
     * @return POI 自定义的信息
     */
    public JSONObject getPayload() {
        return payload;
    }

    /**
     * 是否包含 POI 自定义的信息
     * @return 是否包含自定义信息
     */
    public boolean hasPayload(){
        return payload != null;
    }
}
