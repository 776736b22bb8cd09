/*
 * Empty marker class posted on the default EventBus once fine location is granted.
 */
package com.zenmeria.zeelosdk.lite.location.event;

public class DetectionEvent {
}
