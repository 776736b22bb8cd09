/*
 * One recorded trace: app and device ids, date string, download url, duration, file size and trace
 * id. The values are only read here, and duration and fileSize are plain longs with no unit
 * attached.
 */
package com.garnoria.android.sdk.positioning.internal.survey.data;

public class Trace {
    private String appId;
    private String date;
    private String deviceId;
    private String dlUrl;
    private long duration;
    private long fileSize;
    private String traceId;

    public String getAppId() {
        return appId;
    }

    public String getDate() {
        return date;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDlUrl() {
        return dlUrl;
    }

    public long getDuration() {
        return duration;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getTraceId() {
        return traceId;
    }
}
