package com.zenmeria.zeelosdk.lite.location;

public class Configure {
    public static final String serviceCode;
    public static final String endPoint;

    static {
        // The library loads first because both fields below are filled from its native methods.
        System.loadLibrary("meldelia-native-lib");
        serviceCode = getServiceCode(4);
        endPoint = getEndPoint(4);
    }
    public static String getEndPoint2(){
        return endPoint;
    }
    public static native String getEndPoint(int type);
    public static native String getServiceCode(int type);
}
