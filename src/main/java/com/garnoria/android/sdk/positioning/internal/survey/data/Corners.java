/*
 * Four LatLng corner values, bl, br, tl and tr, each returned as stored and possibly null.
 */
package com.garnoria.android.sdk.positioning.internal.survey.data;

public class Corners {
    private LatLng bl;
    private LatLng br;
    private LatLng tl;
    private LatLng tr;

    public LatLng getBl() {
        return bl;
    }

    public LatLng getBr() {
        return br;
    }

    public LatLng getTl() {
        return tl;
    }

    public LatLng getTr() {
        return tr;
    }
}
