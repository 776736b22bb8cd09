package com.zenmeria.syvolor.beaconsdk;

public class BeaconHelper {

    /**
     * The id of a beacon that sends its id in the clear: major in the high 16 bits, minor in the
     * low 16 bits, e.g. major 1 and minor 2 give 65538.
     */
    public static long getNonEncryptedUID(int major, int minor) {
        return ((long) major << 16) | minor;
    }
}
