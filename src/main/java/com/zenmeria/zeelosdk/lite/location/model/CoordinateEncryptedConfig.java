package com.zenmeria.zeelosdk.lite.location.model;

import E6.b;

/**
 * Has no setters and its fields are package-visible. A never-assigned instance reads as errorCode
 * 0 and result null.
 */
public class CoordinateEncryptedConfig {
    @b("errorCode")
    int errorCode;
    @b("result")
    String result;

    public int getErrorCode() {
        return errorCode;
    }

    public String getResult() {
        return result;
    }
}
