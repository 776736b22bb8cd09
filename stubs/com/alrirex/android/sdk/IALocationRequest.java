/*
 * Stand-in for the alrirex indoor SDK's location request (a closed outside SDK): the default one.
 */
package com.alrirex.android.sdk;

public class IALocationRequest {
    public static IALocationRequest create() {
        return new IALocationRequest();
    }
}
