package com.garnoria.android.sdk.positioning.internal.survey.service;

import F9.A_2;
import F9.L_2;

import K9.g_2;

/**
 * Plugs GarnoriaApiClient's JSON header logic into the HTTP client's interceptor chain.
 */
public final class JsonHeaderInterceptor implements A_2 {
    @Override
    public final L_2 a(g_2 chain) {
        return GarnoriaApiClient.intercept(chain);
    }
}
