/*
 * Stand-in for Fresco, the image library that the PMP map SDK's screens draw with. The screens
 * are not rebuilt here, so there is no image pipeline to set up.
 */
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public final class Fresco {
    public static void initialize(Context context) {
    }
}
