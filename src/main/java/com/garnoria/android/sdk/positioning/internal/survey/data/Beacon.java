/*
 * Beacon entry of a venue: id and thres, which may be null.
 */
package com.garnoria.android.sdk.positioning.internal.survey.data;

public class Beacon {
    String id;
    Double thres;

    public String getId() {
        return id;
    }

    public Double getThres() {
        return thres;
    }
}
