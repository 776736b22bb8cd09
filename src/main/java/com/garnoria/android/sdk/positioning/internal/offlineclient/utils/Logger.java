/*
 * Forwards error and warning messages to Android Log under the given tag; d ignores its arguments.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.utils;

import android.util.Log;

public class Logger {
    public static void e(String tag,String msg){
        Log.e(tag,msg);
    }
    public static void w(String tag,String msg){
        Log.w(tag,msg);
    }
    public static void d(String tag,String msg){
    }
}
