/*
 * Extends Response with three fixed integer ids and three private fields, of which only jsonObject
 * can be read from outside.
 */
package com.zenmeria.zeelosdk.lite.mapui.model;

import java.util.HashMap;

import org.json.JSONObject;

public class ResponseData extends Response {

    /**
     * Three distinct ids, 1 to 3, exposed as public constants.
     */
    public static final int ID_BEACON_POSITIONING = 1;
    public static final int ID_BEACON_PUSH = 2;
    public static final int ID_BEACON_ENTRANCE = 3;


    private HashMap<Double, Double> mapDeviceTypesMap ;
    private HashMap<Double, String> uuidsMap ;
    private JSONObject jsonObject ;

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
