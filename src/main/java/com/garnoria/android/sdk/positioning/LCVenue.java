package com.garnoria.android.sdk.positioning;

import java.util.List;

/**
 * 用于地图管理
 */
public class LCVenue
{
    public final String name;
    public final String id;
    /**
     * Raw List types. The getters hand back these same lists unchecked, so element types depend on
     * the constructor's generic parameters.
     */
    public final List floorPlans;
    public final List geofences;
    public final List pois;

    public LCVenue(String name, String id, List<LCFloorPlan> floorPlans, List<LCGeofence> geofences, List<LCPOI> pois) {
        this.name = name;
        this.id = id;
        // Lists are kept by reference, not copied, and null is stored and returned as given.
        this.floorPlans = floorPlans;
        this.geofences = geofences;
        this.pois = pois;
    }

    /**
     * 获得楼层计划列表
     * @return 楼层计划列表
     */
    public List<LCFloorPlan> getFloorPlans() {
        return floorPlans;
    }

    /**
     * 获得地理围栏列表
     * @return 地理围栏列表
     */
    public List<LCGeofence> getGeofences() {
        return geofences;
    }

    /**
     * 获得地图 ID
     * @return 地图 ID
     */
    public String getId() {
        return id;
    }

    /**
     * 获得地图名
     * @return 地图名
     */
    public String getName() {
        return name;
    }

    /**
     * 获得 POI 列表
     * @return POI 列表
     */
    public List<LCPOI> getPois() {
        return pois;
    }
}
