/*
 * Stand-in for the alrirex indoor SDK's type that gives a position with its floor (a closed
 * outside SDK).
 */
package com.alrirex.android.sdk.resources;

public interface IALatLngFloorCompatible {
    IALatLngFloor getLatLngFloor();
}
