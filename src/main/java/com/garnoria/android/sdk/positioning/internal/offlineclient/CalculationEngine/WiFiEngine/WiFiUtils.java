package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.WiFiEngine;

import java.util.Locale;

public class WiFiUtils {
    /**
     * One spelling for a BSSID: lower case, octets joined by ':'. "AA-BB-CC-DD-EE-0F" gives
     * "aa:bb:cc:dd:ee:0f".
     */
    public static String uniformApAddress(String bssid) {
        return bssid.trim().toLowerCase(Locale.ROOT).replace('-', ':');
    }

    /**
     * The six octets of a BSSID as one number: "00:00:00:00:01:0a" gives 266.
     */
    public static long BSSID2Long(String bssid) {
        return Long.parseLong(bssid.replaceAll("[^0-9A-Fa-f]", ""), 16);
    }
}
