/*
 * Fieldless event class; its type alone carries the message to subscribers.
 */
package com.zenmeria.zeelosdk.lite.mapui.event;

public class FocusPoiEvent {
}
