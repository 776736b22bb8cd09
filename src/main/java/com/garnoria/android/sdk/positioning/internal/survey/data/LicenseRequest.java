/*
 * Request body carrying app id, device id and platform; the values are fixed at construction,
 * since the class has no setters.
 */
package com.garnoria.android.sdk.positioning.internal.survey.data;

public class LicenseRequest {
    private String appId;
    private String deviceId;
    private String platform;

    public LicenseRequest(String appId, String deviceId, String platform) {
        this.appId = appId;
        this.deviceId = deviceId;
        this.platform = platform;
    }

    public String getAppId() {
        return appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPlatform() {
        return platform;
    }

}
