/*
 * Stand-in for the alrirex indoor SDK's orientation request (a closed outside SDK).
 */
package com.alrirex.android.sdk;

public class IAOrientationRequest {
    public final double headingSensitivity;
    public final double orientationSensitivity;

    public IAOrientationRequest(double headingSensitivity, double orientationSensitivity) {
        this.headingSensitivity = headingSensitivity;
        this.orientationSensitivity = orientationSensitivity;
    }
}
