/*
 * Receives validate's license outcome, either on the caller's thread or on an HTTP callback
 * thread.
 */
package com.zenmeria.syvolor.common;

public interface OnlineValiidatorCallback {

    void onResolved(boolean validated);

}
