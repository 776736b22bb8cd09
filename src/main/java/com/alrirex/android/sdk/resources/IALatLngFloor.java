/*
 * Holds a latitude/longitude pair together with an integer floor level and makes the pair
 * Parcelable. writeToParcel writes the superclass fields first and then the floor, and the Parcel
 * constructor reads them back in the same order. equals compares the coordinates with
 * Double.compare and requires exactly the same class, and hashCode combines the same three values
 * so the two stay consistent.
 */
package com.alrirex.android.sdk.resources;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Latitude and longitude pair, with floor plan level as integer.
 */
public class IALatLngFloor extends IALatLng implements IALatLngFloorCompatible {

    // floor plan level
    public final int floor;

    /**
     * IALatLngFloor from an IALatLng with added floor plan level.
     */
    public IALatLngFloor(IALatLng latLng, int floor) {
        super(latLng.latitude, latLng.longitude);
        this.floor = floor;
    }

    public IALatLngFloor(double latitude, double longitude, int floor) {
        super(latitude, longitude);
        this.floor = floor;
    }

    /**
     * super(in) consumes the superclass fields first, so the floor is the next int, matching
     * writeToParcel.
     */
    public IALatLngFloor(Parcel in) {
        super(in);
        floor = in.readInt();
    }

    public static final Parcelable.Creator<IALatLngFloor> CREATOR = new Parcelable.Creator<IALatLngFloor>() {
        @Override
        public IALatLngFloor createFromParcel(Parcel in) {
            return new IALatLngFloor(in);
        }

        @Override
        public IALatLngFloor[] newArray(int size) {
            return new IALatLngFloor[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: superclass fields, then floor.
        super.writeToParcel(dest, flags);
        dest.writeInt(floor);
    }

    @Override
    public IALatLngFloor getLatLngFloor() {
        // The object already carries a floor, so it is its own floor-bearing form.
        return this;
    }

    @Override
    public String toString() {
        return "IALatLngFloor{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", floor=" + floor +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of any subclass is
        // never equal to an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        IALatLngFloor that = (IALatLngFloor) o;
        // With Double.compare, NaN equals NaN, but 0.0 and -0.0 differ.
        return Double.compare(that.latitude, latitude) == 0 &&
                Double.compare(that.longitude, longitude) == 0 &&
                that.floor == this.floor;
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude, floor);
    }
}
