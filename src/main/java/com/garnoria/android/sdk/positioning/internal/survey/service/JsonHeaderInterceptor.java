package com.garnoria.android.sdk.positioning.internal.survey.service;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Plugs GarnoriaApiClient's JSON header logic into the HTTP client's interceptor chain.
 */
public final class JsonHeaderInterceptor implements Interceptor {
    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        return GarnoriaApiClient.intercept(chain);
    }
}
