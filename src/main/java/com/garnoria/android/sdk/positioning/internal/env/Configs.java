package com.garnoria.android.sdk.positioning.internal.env;

public class Configs {

    static {
        // Runs once when the class loads, so the library is present before any native call.
        System.loadLibrary("LbsClient");
    }
    public static native String code();
    public static native String url(String file);

}
