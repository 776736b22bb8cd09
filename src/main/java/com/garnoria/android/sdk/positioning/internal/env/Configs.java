package com.garnoria.android.sdk.positioning.internal.env;

/**
 * The server settings, from system properties: url(env) is garnoria.&lt;env&gt;.url, the server's
 * base URL ending in "/" (this machine's port 8080 when unset); code() is garnoria.code, the
 * upload key followed by its iv (16 characters each), null when unset.
 */
public class Configs {

    public static String code() {
        return System.getProperty("garnoria.code");
    }

    public static String url(String file) {
        return System.getProperty("garnoria." + file + ".url", "http://127.0.0.1:8080/");
    }

}
