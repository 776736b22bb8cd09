/*
 * Holds one time window as start and end strings plus day-of-week numbers, which Gson writes under
 * snake_case keys. Poi fills one from each MapPoi.Schedule.
 */
package com.zenmeria.zeelosdk.lite.mapui.model.external;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Schedule implements Serializable {

    public Schedule(String startsAt, String endsAt, int[] daysOfWeek) {
        super();
        this.startsAt = startsAt;
        this.endsAt = endsAt;
        // The array is kept by reference; when the source has no days, Poi passes an empty array
        // rather than null.
        this.daysOfWeek = daysOfWeek;
    }

    @SerializedName("starts_at")
    private String startsAt;

    @SerializedName("ends_at")
    private String endsAt;

    @SerializedName("days_of_week")
    private int[] daysOfWeek;

    public int[] getDaysOfWeek() {
        return daysOfWeek;
    }

    public String getEndsAt() {
        return endsAt;
    }

    public String getStartsAt() {
        return startsAt;
    }
}
