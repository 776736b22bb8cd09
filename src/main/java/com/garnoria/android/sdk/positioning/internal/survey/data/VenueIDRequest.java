/*
 * Request pairing a venue id with a trace id; venueId is fixed at construction, while setTraceId
 * can replace the trace id later.
 */
package com.garnoria.android.sdk.positioning.internal.survey.data;

public class VenueIDRequest {
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    private String venueId;
    private String traceId;

    public String getTraceId() {
        return traceId;
    }

    public String getVenueId() {
        return venueId;
    }

    public VenueIDRequest(String venueId, String traceId) {
        this.venueId = venueId;
        this.traceId = traceId;
    }
}
