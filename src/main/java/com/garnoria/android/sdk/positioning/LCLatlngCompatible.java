/*
 * Single-method interface for types that yield their position as an LCLatLngFloor.
 */
package com.garnoria.android.sdk.positioning;

@FunctionalInterface
public interface LCLatlngCompatible {
    LCLatLngFloor getLatLngFloor();
}
