/*
 * Exposes license validation error codes, a fixed SDK version string and a process-wide language
 * setting on top of Base. The language lives in a static field, so a value set through the static
 * setter is seen by every caller. It stays null until it is set.
 */
package com.zenmeria.syvolor.corefoundation;

import android.content.Context;

import com.zenmeria.syvolor.common.Base;

import java.util.Locale;

public class CoreFoundation extends Base {

    public final static int LicenseValidationErrorAppIDNotFound = 0;
    public final static int LicenseValidationErrorBundleIDInvalid = 1;
    public final static int LicenseValidationErrorLicenceInvalid = 2;
    public final static int LicenseValidationErrorLicenseExpired = 3;
    public final static int LicenseValidationErrorNetworkError = 4;
    public final static int LicenseValidationErrorUnknown = 5;

    public static Locale language;

    public CoreFoundation(Context context) {
        super(context);
    }

    public static String getVersion() {
        return "2.0.5";
    }

    public static Locale getLanguage() {
        return language;
    }

    public static void setLanguage(Locale language) {
        CoreFoundation.language = language;
    }


}
