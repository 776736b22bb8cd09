/*
 * Stand-in for the map SDK's language helper: applies the language that PMPMapSDK.setLangID
 * chose to a context's resources.
 */
package com.zenmeria.sands.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.pmp.mapsdk.external.PMPMapSDK;

public final class C1767a {
    public static void setLang(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(PMPMapSDK.getLocale());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
