/*
 * Extends a coordinate pair with an integer floor; as its own floor-bearing form, getLatLngFloor
 * returns the same instance.
 */
package com.garnoria.android.sdk.positioning;

/**
 * Latitude and longitude pair, with floor plan level as integer.
 */
public class LCLatLngFloor extends LCLatLng implements LCLatlngCompatible{

    public final int floor;

    public LCLatLngFloor(double latitude, double longitude, int floor) {
        super(latitude, longitude);
        this.floor = floor;
    }

    public LCLatLngFloor(LCLatLng latLng, int floor) {
        super(latLng.latitude, latLng.longitude);
        this.floor = floor;
    }

    @Override
    public LCLatLngFloor getLatLngFloor() {
        return this;
    }

}
