/*
 * Declares no members, so an instance carries nothing beyond its type.
 */
package com.zenmeria.zeelosdk.lite.location.event;

public class ResetStartDetectionEvent {
}
