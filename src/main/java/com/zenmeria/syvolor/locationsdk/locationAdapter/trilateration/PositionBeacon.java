/*
 * Describes a placed beacon as read from JSON by Gson through the annotated keys: its identifiers,
 * the floor plan it belongs to, its x and y on that plan, and its integer type, decoder type and
 * threshold settings. The constants below give names to the values of the type and decoder type
 * fields.
 */
package com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class PositionBeacon {

    /**
     * Values for the type field.
     */
    public final static int POSITION_BEACON_TYPE_POSITIONING = 0;
    public final static int POSITION_BEACON_TYPE_LIFT = 1;

    /**
     * Values for the decoder type field.
     */
    public static final int DECODER_TYPE_DEFAULT_DECODER = 0;
    public static final int DECODER_TYPE_16_BITS_DECODER = 1;
    public static final int DECODER_TYPE_24_BITS_DECODER = 2;
    public static final int DECODER_TYPE_REMOTE_DECODER = 3;

    @SerializedName(value = "uid")
    private long uid;

    @SerializedName(value = "uuid")
    private String proximityUUIDString;

    @SerializedName(value = "floor_plan_id")
    private String floorIdentifier;

    @SerializedName(value = "x_coordinate")
    private double x;

    @SerializedName(value = "y_coordinate")
    private double y;

    @SerializedName(value = "beacon_type")
    private int type;

    @SerializedName(value = "decoder_type")
    private int decoderType;

    @SerializedName(value = "threshold")
    private double threshold;


    public long getUid() {
        return uid;
    }

    /**
     * Parses the stored string on every call; UUID.fromString throws IllegalArgumentException when
     * the string is malformed.
     */
    public UUID getProximityUUID() {
        return UUID.fromString(proximityUUIDString);
    }

    public String getFloorIdentifier() {
        return floorIdentifier;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public int getType() {
        return type;
    }

    public int getDecoderType() {
        return decoderType;
    }

    public double getThreshold() {
        return threshold;
    }

    /**
     * The parameter order differs from the field order: the UUID string comes fifth, after x and
     * y, so check the call sites when changing it.
     */
    public PositionBeacon(long uid,  String floorIdentifier, double x, double y, String proximityUUIDString, int type, int decoderType, double threshold) {
        this.uid = uid;
        this.proximityUUIDString = proximityUUIDString;
        this.floorIdentifier = floorIdentifier;
        this.x = x;
        this.y = y;
        this.type = type;
        this.decoderType = decoderType;
        this.threshold = threshold;
    }
}
