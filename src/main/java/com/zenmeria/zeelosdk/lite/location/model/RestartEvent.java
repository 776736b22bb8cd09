package com.zenmeria.zeelosdk.lite.location.model;

/**
 * Has no fields or methods, so receivers can act only on its type.
 */
public class RestartEvent {
}
