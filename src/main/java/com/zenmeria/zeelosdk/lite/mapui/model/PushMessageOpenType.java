/*
 * Four constants naming how a push message may be opened.
 */
package com.zenmeria.zeelosdk.lite.mapui.model;

public enum PushMessageOpenType {

    OPEN_ALL,

    OPEN_UNITY,

    OPEN_APP,

    CLOSED_ALL

}
