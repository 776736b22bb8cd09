package com.garnoria.android.sdk.positioning.internal.survey.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceStatusUtils {
    /**
     * The SDK's device id: the one kept in its preferences, created and stored on first use.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.garnoria.android.sdk.positioning", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("SdkDeviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("SdkDeviceId", deviceId).apply();
        }
        return deviceId;
    }
}
