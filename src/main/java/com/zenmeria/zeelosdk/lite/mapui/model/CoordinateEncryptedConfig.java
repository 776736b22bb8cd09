/*
 * Gson-bound pair of an integer errorCode, which is 0 when absent, and a result string, which is
 * null when absent.
 */
package com.zenmeria.zeelosdk.lite.mapui.model;

import com.google.gson.annotations.SerializedName;

public class CoordinateEncryptedConfig {

    @SerializedName("errorCode")
    int errorCode;

    @SerializedName("result")
    String result;

    public int getErrorCode() {
        return errorCode;
    }

    public String getResult() {
        return result;
    }
}
