package com.zenmeria.zeelosdk.lite.mapui.model;

import E6.LocationCallbackAdapter;

/**
 * Read-only from outside the package: the fields have no setters.
 */
public class CoordinateEncryptedConfig {

    @LocationCallbackAdapter("errorCode")
    int errorCode;

    @LocationCallbackAdapter("result")
    String result;

    public int getErrorCode() {
        return errorCode;
    }

    public String getResult() {
        return result;
    }
}
