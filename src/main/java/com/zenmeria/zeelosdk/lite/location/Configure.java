package com.zenmeria.zeelosdk.lite.location;

public class Configure {
    public static final String serviceCode;
    public static final String endPoint;

    static {
        serviceCode = getServiceCode(4);
        endPoint = getEndPoint(4);
    }
    public static String getEndPoint2(){
        return endPoint;
    }
    /**
     * The Meldelia server's base URL, ending in "/": the setting meldelia.endpoint, by default the
     * stand-in server on this machine.
     */
    public static String getEndPoint(int type) {
        return System.getProperty("meldelia.endpoint", "http://127.0.0.1:8980/");
    }

    /**
     * The key that decrypts the service config: the setting meldelia.serviceCode.
     */
    public static String getServiceCode(int type) {
        return System.getProperty("meldelia.serviceCode", "");
    }
}
