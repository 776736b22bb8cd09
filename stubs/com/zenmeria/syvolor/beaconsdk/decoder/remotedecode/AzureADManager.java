/*
 * Stand-in for the sign-in that the remote beacon decoder takes: the decoding server and its API
 * are not in the tree, so nothing is signed in to.
 */
package com.zenmeria.syvolor.beaconsdk.decoder.remotedecode;

import android.content.Context;

public class AzureADManager {

    public AzureADManager(Context context) {
    }
}
