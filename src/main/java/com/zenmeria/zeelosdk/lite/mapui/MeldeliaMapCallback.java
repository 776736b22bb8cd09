/*
 * Single-method generic listener; the SDK passes it a T, which is null when T is Void.
 */
package com.zenmeria.zeelosdk.lite.mapui;

public interface MeldeliaMapCallback<T> {
    void callback(T data);
}
