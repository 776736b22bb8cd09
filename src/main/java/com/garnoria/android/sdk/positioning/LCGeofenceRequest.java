/*
 * Groups geofences with a flag for cloud geofences, assembled through the nested Builder.
 * Builder.build hands its list to the new request by reference without copying it. The constructor
 * that takes a Builder calls build and copies both fields.
 */
package com.garnoria.android.sdk.positioning;

import java.util.ArrayList;
import java.util.List;

public class LCGeofenceRequest {
    public List geofences;
    public boolean cloudGeofences;

    public List<LCGeofence> getGeofences() {
        return geofences;
    }

    /**
     * The builder's list ends up shared with this request, so later additions through the builder
     * appear here too.
     */
    public LCGeofenceRequest(LCGeofenceRequest.Builder builder) {
        LCGeofenceRequest req = builder.build();
        this.geofences        = req.getGeofences();
        this.cloudGeofences   = req.hasCloudGeofences();
    }

    public boolean hasCloudGeofences() {
        return cloudGeofences;
    }

    public LCGeofenceRequest() {}

    public static class Builder {
        public List geofences            = new ArrayList<LCGeofence>();
        public boolean cloudGeofences    = false;

        public Builder() {}

        public Builder withCloudGeofences(boolean cloudGeofences) {
            this.cloudGeofences = cloudGeofences;
            return this;
        }

        public Builder withGeofence(LCGeofence geofence) {
            // Appends to whatever list is current, including one passed to withGeofences, so that
            // caller's list grows.
            this.geofences.add(geofence);
            return this;
        }

        public Builder withGeofences(List<LCGeofence> geofences) {
            // Replaces the list rather than merging, which drops geofences added earlier.
            this.geofences = geofences;
            return this;
        }

        public LCGeofenceRequest build() {
            LCGeofenceRequest request = new LCGeofenceRequest();
            request.geofences = this.geofences;
            request.cloudGeofences = this.cloudGeofences;
            return request;
        }
    }
}
