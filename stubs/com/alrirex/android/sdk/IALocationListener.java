/*
 * Stand-in for the alrirex indoor SDK's location listener (a closed outside SDK).
 */
package com.alrirex.android.sdk;

import android.os.Bundle;

public interface IALocationListener {
    void onLocationChanged(IALocation location);

    void onStatusChanged(String provider, int status, Bundle extras);
}
