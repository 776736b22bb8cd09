package com.garnoria.android.sdk.positioning;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Indoor location object representing user's position.
 */
public class LCLocation implements LCLatlngCompatible, Parcelable {

    public static String EXTRA_FLOOR_CERTAINTY  = "com.garnoria.android.sdk.adaptive.extra.floorCertainty";
    public static String EXTRA_FLOOR_LEVEL      = "com.garnoria.android.sdk.adaptive.extra.floorLevel";
    public static String EXTRA_REGION           = "com.garnoria.android.sdk.adaptive.extra.region";


    /**
     * Public mutable fields. floorLevel and floorCertainty mean something only when the matching
     * availability flag is true.
     */
    public float   accuracy;  // meters
    public double  altitude;
    public float   bearing;    // degrees
    public float   floorCertainty;
    public int     floorLevel;
    public double  latitude;   // degrees
    public double  longitude;  // degrees
    public boolean floorCertaintyAvailable;
    public boolean floorLevelAvailable;
    public LCRegion region;
    public String  provider;
    /**
     * Boxed so that a parcel can carry a missing time. getTime() gives 0 for a missing one.
     */
    public Long    time; // POSIX epoch time, milliseconds


    public LCLocation(float   accuracy, double  altitude, float   bearing, double  latitude, double  longitude, float floorCertainty, int floorLevel, boolean floorCertaintyAvailable, boolean floorLevelAvailable, LCRegion region, String  provider, Long time) {
        this.accuracy = accuracy;
        this.altitude = altitude;
        this.bearing = bearing;
        this.latitude = latitude;
        this.longitude = longitude;
        this.floorCertainty = floorCertainty;
        this.floorLevel = floorLevel;
        this.floorCertaintyAvailable = floorCertaintyAvailable;
        this.floorLevelAvailable = floorLevelAvailable;
        this.region = region;
        this.provider = provider;
        this.time = time;
    }

    /**
     * Makes a LCLocation instance from a Location instance.
     */
    public static LCLocation from(Location location) {
        // Floor and region are left unavailable, because an Android Location carries neither.
        return new Builder().withLocation(location).build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Estimated horizontal accuracy of this location, radial, in meters.
     */
    public float getAccuracy() {
        return accuracy;
    }

    /**
     * Altitude of this location.
     */
    public double getAltitude() {
        return altitude;
    }

    /**
     * Bearing of this location in degrees.
     */
    public float getBearing() {
        return bearing;
    }

    /**
     * Float value between 0 and 1.
     */
    public float getFloorCertainty() {
        return floorCertainty;
    }

    /**
     * Vertical position index (integer), starting from 0 as ground floor, increasing upwards.
     * @return the floor level defaulting to 0
     */
    public int getFloorLevel() {
        return floorLevel;
    }

    /**
     * Latitude and longitude pair with added floor plan level.
     */
    @Override
    public LCLatLngFloor getLatLngFloor() {
        // Creates a new object on each call. When no floor level is available, the floor carried
        // is whatever floorLevel holds, which is 0 by default.
        return new LCLatLngFloor(latitude, longitude, floorLevel);
    }

    /**
     * @return the latitude in decimal degrees
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * @return the longitude in decimal degrees
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * @return name of the provider that generated this location object
     */
    public String getProvider() {
        return this.provider;
    }

    /**
     * Returns the instance of the region corresponding with this location object, if any known.
     */
    public LCRegion getRegion() {
        return region;
    }

    /**
     * Returns the time of this fix, in milliseconds since January 1, 1970.
     */
    public long getTime() {
        // A location without a time (made with no arguments, or from a parcel written without
        // one) gives 0, as the builder's default does.
        return time != null ? time : 0L;
    }

    /**
     * Returns true if this location object has floor certainty information.
     * If true, floor certainty can be fetched from the location object through {@link LCLocation#getFloorCertainty()}.
     */
    public boolean hasFloorCertainty() {
        return this.floorCertaintyAvailable;
    }

    /**
     * Returns true if this location object has floor level information.
     * If true, the level can be fetched from the location object through {@link LCLocation#getFloorLevel()}.
     */
    public boolean hasFloorLevel(){
        return this.floorLevelAvailable;
    }

    /**
     * A new {@link Builder} instance will be created from this object.
     */
    public LCLocation.Builder newBuilder() {
        // withFloorCertainty and withFloorLevel always set their availability flags, so the copy
        // takes this location's flags (and its time, null included) afterwards.
        LCLocation.Builder builder = new LCLocation.Builder().withAccuracy(accuracy).withAltitude(altitude).withBearing(bearing).withFloorCertainty(floorCertainty).withFloorLevel(floorLevel).withLatitude(latitude).withLongitude(longitude).withRegion(region).withProvider(provider);
        builder.floorCertaintyAvailable = floorCertaintyAvailable;
        builder.floorLevelAvailable = floorLevelAvailable;
        builder.time = time;
        return builder;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IALocation { ")
                .append("longitude : ").append(longitude).append(", ")
                .append("latitude : ").append(latitude).append(", ")
                .append("floorLevel : ").append(floorLevel).append(", ")
                .append("accuracy : ").append(accuracy).append(", ")
                .append("time : ").append(time).append(", ")
                .append("altitude : ").append(altitude).append(", ")
                .append("bearing : ").append(bearing).append(", ")
                .append("floorCertainty : ").append(floorCertainty).append(", ")
                .append("floorCertaintyAvailable : ").append(floorCertaintyAvailable).append(", ")
                .append("floorLevelAvailable : ").append(floorLevelAvailable)
                .append("provider : ").append(provider).append(",  }");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads in exactly this order, so any change here must be made there too.
        // The region is not written: it and its venue and floor plan are no Parcelable.
        dest.writeFloat(this.accuracy);
        dest.writeDouble(this.altitude);
        dest.writeFloat(this.bearing);
        dest.writeFloat(this.floorCertainty);
        dest.writeInt(this.floorLevel);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.provider);
        if (this.time == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.time);
        }
        dest.writeByte((byte) (this.floorCertaintyAvailable ? 1 : 0));
        dest.writeByte((byte) (this.floorLevelAvailable ? 1 : 0));
    }

    public static final Parcelable.Creator<LCLocation> CREATOR = new Parcelable.Creator<LCLocation>() {
        @Override
        public LCLocation createFromParcel(Parcel source) {
            // The region is absent from the parcel and stays null.
            LCLocation location = new LCLocation();
            location.accuracy = source.readFloat();
            location.altitude = source.readDouble();
            location.bearing = source.readFloat();
            location.floorCertainty = source.readFloat();
            location.floorLevel = source.readInt();
            location.latitude = source.readDouble();
            location.longitude = source.readDouble();
            location.provider = source.readString();
            // Byte 0 marks a missing time. Any other value is followed by the long.
            if (source.readByte() == 0) {
                location.time = null;
            } else {
                location.time = source.readLong();
            }
            location.floorCertaintyAvailable = source.readByte() != 0;
            location.floorLevelAvailable = source.readByte() != 0;
            return location;
        }

        @Override
        public LCLocation[] newArray(int size) {
            return new LCLocation[size];
        }
    };

    /**
     * Leaves every field at its Java default: time null, region null and both flags false.
     */
    public LCLocation(){

    }

    public static class Builder {

        public float   accuracy        = 0;  // meters
        public double  altitude        = 0;
        public float   bearing         = 0;  // degrees
        public float   floorCertainty  = 0;
        public int     floorLevel      = 0;
        public double  latitude;   // degrees
        public double  longitude;  // degrees
        public boolean floorCertaintyAvailable   = false;
        public boolean floorLevelAvailable   = false;
        public LCRegion region         = null;
        public String  provider;
        /**
         * Defaults to 0 rather than null, so built locations always carry a time and getTime()
         * cannot fail on them.
         */
        public Long    time            = 0L; // POSIX epoch time, milliseconds

        public Builder() {
        }

        /**
         * Starts with the given provider, as withProvider sets it.
         */
        public Builder(String provider) {
            this.provider = provider;
        }

        public Builder withAccuracy(float accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public Builder withAltitude(double altitude) {
            this.altitude = altitude;
            return this;
        }

        public Builder withBearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        /**
         * Value is a positive float in range 0 to 1, which corresponds to the probability of the floor level being correct.
         */
        public Builder withFloorCertainty(float certainty) {
            // Setting any value, even 0, marks the certainty as available.
            this.floorCertainty = certainty;
            this.floorCertaintyAvailable = true;
            return this;
        }

        /**
         * Vertical position level (integer), starting from 0 as ground floor, increasing upwards.
         */
        public Builder withFloorLevel(int floor) {
            this.floorLevel = floor;
            this.floorLevelAvailable = true;
            return this;
        }

        /**
         * Sets the latitude.
         */
        public Builder withLatitude(double lat) {
            this.latitude = lat;
            return this;
        }


        /**
         * Copies accuracy, bearing, coordinates, altitude, time and provider from the given location
         * and clears floor and region information.
         *
         * @param location the location object to copy the attributes from
         */
        public Builder withLocation(Location location) {
            // Only the availability flags are cleared. Earlier floor level and certainty values
            // stay in the builder but are reported as unavailable.
            this.accuracy = location.getAccuracy();
            this.bearing = location.getBearing();
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            this.altitude = location.getAltitude();
            this.time = location.getTime();
            this.floorCertaintyAvailable = false;
            this.floorLevelAvailable = false;
            this.region = null;
            this.provider = location.getProvider();
            return this;
        }

        /**
         * Sets the longitude.
         */
        public Builder withLongitude(double lon) {
            this.longitude = lon;
            return this;
        }

        public Builder withProvider(String provider) {
            this.provider = provider;
            return this;
        }

        public Builder withRegion(LCRegion region) {
            this.region = region;
            return this;
        }

        /**
         * Time is a POSIX epoch timestamp (ms)
         */
        public Builder withTime(long time) {
            this.time = time;
            return this;
        }

        /**
         * Nothing is validated here. A certainty outside 0 to 1, or coordinates never set (0.0 by
         * default), pass through unchanged.
         */
        public LCLocation build() {
            return new LCLocation(accuracy, altitude, bearing, latitude, longitude, floorCertainty, floorLevel, floorCertaintyAvailable, floorLevelAvailable, region, provider, time);
        }
    }
}
