package com.garnoria.android.sdk.positioning.internal.survey.util;

import com.garnoria.android.sdk.positioning.BuildConfig;

import java.util.HashMap;

public class SitePackageUtils {
    /**
     * True when this build has the IA engine and the site package config names it:
     * "engine": {"type": "string", "value": "IA"}. A null config means the LC engine.
     */
    public static boolean shouldUseIAEngine(HashMap<String, HashMap<String, String>> config) {
        if (!BuildConfig.HAS_IA_ENGINE || config == null || config.get("engine") == null) {
            return false;
        }
        return "IA".equals(config.get("engine").get("value"));
    }
}
