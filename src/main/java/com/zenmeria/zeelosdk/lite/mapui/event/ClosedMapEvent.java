/*
 * Fieldless marker object that closeMap posts on the default EventBus.
 */
package com.zenmeria.zeelosdk.lite.mapui.event;

public class ClosedMapEvent {
}
