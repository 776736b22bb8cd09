/*
 * Describes a polygonal geofence given as {latitude, longitude} vertices, with optional id, name,
 * JSON payload and floor, plus a cloud flag. The constructor computes a bounding box from the
 * vertices once. isIncluded first checks the floor and then runs a ray-cast point-in-polygon test.
 * The Builder, its copying constructor and newBuilder pass the edge list and payload by reference,
 * so later changes to that list also reach the geofence but leave its stored bounds unchanged.
 */
package com.garnoria.android.sdk.positioning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class LCGeofence {

    public static class Builder {

        /**
         * A build with no edges keeps this empty list, and the constructor then leaves the bounds
         * at their starting infinities.
         */
        public List edges   = new ArrayList<double[]>();
        public String id    = null;
        public String name  = null;
        public JSONObject payload   = null;
        public Integer floor = null;

        public Builder() {}

        /**
         * Starts from the given geofence's values, as newBuilder() on it does (its edge list and
         * payload are shared, not copied).
         */
        public Builder(LCGeofence geofence) {
            this.edges = geofence.edges;
            this.id = geofence.id;
            this.name = geofence.name;
            this.payload = geofence.payload;
            this.floor = geofence.floor;
        }

        public Builder withEdges(List<double[]> edges){
            this.edges = edges;
            return this;
        }

        public Builder withFloor(int floor) {
            this.floor = Integer.valueOf(floor);
            return this;
        }

        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withPayload(JSONObject payload){
            this.payload = payload;
            return this;
        }

        public LCGeofence build() {
            // The cloud flag is always false here; setCloudGeofence must be called afterwards to
            // mark a cloud geofence.
            return new LCGeofence(edges, id, name, payload, floor, false);
        }
    }

    public final List  edges;
    public final String  id;
    public final String  name;
    public final JSONObject payload;
    public final Integer floor;
    public       boolean cloudGeofence;

    /**
     * Each vertex needs at least two entries, read as latitude then longitude; a null list throws
     * NullPointerException in the loop.
     */
    public LCGeofence(List<double[]> edges, String id, String name, JSONObject payload, Integer floor, boolean cloudGeofence) {
        this.edges   = edges;
        this.id      = id;
        this.name    = name;
        this.payload = payload;
        this.floor   = floor;
        this.cloudGeofence = cloudGeofence;

        // Starting at opposite infinities lets the first vertex set both ends; for example, {60.1,
        // 24.9} and {60.2, 24.8} give latitude 60.1 to 60.2 and longitude 24.8 to 24.9.
        double maxLatitude  = Double.NEGATIVE_INFINITY;
        double minLatitude  = Double.POSITIVE_INFINITY;
        double maxLongitude = Double.NEGATIVE_INFINITY;

        double minLongitude = Double.POSITIVE_INFINITY;

        // bounding box of the vertices, each given as {latitude, longitude}
        for (double[] vertex : edges) {
            double latitude  = vertex[0];
            double longitude = vertex[1];
            if (latitude > maxLatitude)    maxLatitude = latitude;
            if (latitude < minLatitude)    minLatitude = latitude;
            if (longitude > maxLongitude)      maxLongitude = longitude;
            if (longitude < minLongitude)      minLongitude = longitude;
        }
        this.maxLatitude  = maxLatitude;
        this.minLatitude  = minLatitude;
        this.maxLongitude = maxLongitude;
        this.minLongitude = minLongitude;
    }

    public double maxLatitude;
    public double minLatitude;
    public double maxLongitude;
    public double minLongitude;

    /**
     * When the list is already an ArrayList, the geofence's own list is returned, so changes made
     * through it affect this geofence.
     */
    public ArrayList<double[]> getEdges() {
        // A list of another kind (a fixed-size or immutable one) is handed out as an ArrayList copy.
        return edges instanceof ArrayList ? (ArrayList<double[]>) edges : new ArrayList<double[]>(edges);
    }

    public String  getId() { return id; }

    public String getName() { return name; }

    public boolean hasPayload() {return payload != null; }

    public JSONObject getPayload() {return payload; }

    /** Floor number (at most one). Returns null if geofence is floor-independent. */
    public Integer getFloor() { return floor; }

    public boolean hasFloor() { return floor != null; }

    /** True on the geofence's floor (compared by value) inside its polygon of vertices. */
    public boolean isIncluded(double latitude, double longitude, Integer floor) {
        // The vertices are copied into list-of-pairs form on every call, before the floor test.
        List<List<Double>> polygon = new ArrayList<>();
        for (double[] vertex : (List<double[]>) edges) polygon.add(Arrays.asList(vertex[0], vertex[1]));
        // Objects.equals lets a floor-independent geofence with a null floor match only a null
        // floor argument; a floor mismatch skips the ray cast.
        return Objects.equals(this.floor, floor) && LCMathUtil.insidePolygonRayCast(polygon, latitude, longitude);
    }
    public double  getMaxLongitude(){ return maxLongitude; }
    public double  getMinLongitude(){ return minLongitude; }
    public double  getMaxLatitude() { return maxLatitude;  }
    public double  getMinLatitude() { return minLatitude;  }


    public static final int GEOFENCE_TRANSITION_ENTER = 1;

    public static final int GEOFENCE_TRANSITION_EXIT = 16;

    /**
     * The floor is set only when present, leaving the builder's null default otherwise; the cloud
     * flag is not carried over.
     */
    public Builder newBuilder() {
        Builder builder =
        new LCGeofence.Builder()
            .withEdges(edges)
            .withId(id).withName(name);
        if (floor != null) {
            builder.withFloor(floor);
        }
        return builder
            .withPayload(payload);
    }

    public boolean isCloudGeofence() {
        return cloudGeofence;
    }

    /**
     * Only the flag changes; the geometry and bounds are untouched.
     */
    public void setCloudGeofence(boolean isCloud) {
        this.cloudGeofence = isCloud;
    }
}
