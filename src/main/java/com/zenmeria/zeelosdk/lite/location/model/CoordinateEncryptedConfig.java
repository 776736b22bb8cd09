/*
 * Read-only Gson target for a response made of an integer errorCode and a string result.
 */
package com.zenmeria.zeelosdk.lite.location.model;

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
