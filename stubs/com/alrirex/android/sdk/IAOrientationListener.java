/*
 * Stand-in for the alrirex indoor SDK's orientation listener (a closed outside SDK).
 */
package com.alrirex.android.sdk;

public interface IAOrientationListener {
    void onHeadingChanged(long timestamp, double heading);

    void onOrientationChange(long timestamp, double[] quaternion);
}
