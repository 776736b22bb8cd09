/*
 * Holds a static list of validation listeners and a volatile authenticated flag.
 * nativeAuthenticateResult passes an integer result to every listener in the list, treating 1 as
 * success and any other value as failure.
 */
package com.zenmeria.syvolor.common;

import java.util.ArrayList;

class Authenticator {

    private static ArrayList<ValidationListener> validationListeners = new ArrayList<ValidationListener>();

    private static volatile boolean authenticated = false;

    public Authenticator() {
    }

    public interface ValidationListener {
        void onSuccessValidation();
        void onFailValidation();
    }

    private static native int nativeIsAuthenticated();

    private static void nativeAuthenticateResult(int indicator) {
        for( ValidationListener listener : validationListeners )
        {
            if (validationListeners != null) {
                if ( indicator == 1) {
                    listener.onSuccessValidation();
                }
                else {
                    listener.onFailValidation();
                }
            }
        }
    }
}
