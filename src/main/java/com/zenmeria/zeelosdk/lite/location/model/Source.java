/*
 * Two constants, GPS and LocationEngine, with no fields or methods.
 */
package com.zenmeria.zeelosdk.lite.location.model;

public enum Source {
    GPS, LocationEngine
}
