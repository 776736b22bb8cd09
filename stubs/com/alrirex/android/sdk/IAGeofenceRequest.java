/*
 * Stand-in for the alrirex indoor SDK's geofence request (a closed outside SDK): whether the
 * geofences kept in the SDK's cloud are watched.
 */
package com.alrirex.android.sdk;

public class IAGeofenceRequest {
    public final boolean cloudGeofences;

    private IAGeofenceRequest(boolean cloudGeofences) {
        this.cloudGeofences = cloudGeofences;
    }

    public static class Builder {
        private boolean cloudGeofences;

        public Builder withCloudGeofences(boolean cloudGeofences) {
            this.cloudGeofences = cloudGeofences;
            return this;
        }

        public IAGeofenceRequest build() {
            return new IAGeofenceRequest(cloudGeofences);
        }
    }
}
