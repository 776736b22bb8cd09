package com.zenmeria.syvolor.corefoundation;

import A2.b;

import B.P0_2;

import F9.B_2;
import F9.E_2;
import F9.F_2;
import F9.I_2;
import F9.J_2;
import F9.L_2;
import F9.O;
import F9.h_2;
import F9.k_2;
import F9.l_2;
import F9.w_2;

import J9.q_2;

import L0.t_2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

/**
 * Sends GET and POST requests through one shared client; async results reach ServerCallback
 * through handler.
 */
public class BaseServerManager {
    private static final int CACHE_SIZE_BYTES = 10 * 1024 * 1024;
    static final String TAG = BaseServerManager.class.getSimpleName();

    private static final B_2 JSON = t_2.h("application/json; charset=utf-8");
    private F_2 client;
    /**
     * Bound to the main looper, so Runnables posted here run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean requesting = false;
    /**
     * Boxed, so setting it to null makes every later debug check throw NullPointerException on
     * unboxing.
     */
    Boolean debugEnable = false;

    public BaseServerManager(Context context) {
        E_2 configBuilder = new E_2();
        // Responses may be cached in the app cache directory, capped at 10 * 1024 * 1024 =
        // 10,485,760 bytes.
        configBuilder.l = new h_2(context.getCacheDir(), CACHE_SIZE_BYTES);
        client = new F_2(configBuilder);
    }


    /**
     * Returns the response text, or null when client is null. Logs the URL and text when
     * debugEnable is set.
     */
    public String get(String url) {
        b requestBuilder = new b(1);
        requestBuilder.K(url);
        P0_2 request = new P0_2(requestBuilder);
        if (client != null) {
            L_2 response = new q_2(client, request).d();
            O body = response.g;
            String responseStr = body.w();

            showDebugMessageIfNeeded(url, responseStr);

            return responseStr;
        }
        return null;
    }

    public void asyncGet(final String url, final ServerCallback callback) {
        b requestBuilder = new b(1);
        requestBuilder.K(url);
        P0_2 request = new P0_2(requestBuilder);
        if (client != null) {
            new q_2(client, request).c(new l_2() {

                @Override
                public void onFailure(k_2 call, final IOException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(e);
                            }
                        });
                    }
                }

                @Override
                public void onResponse(k_2 call, final L_2 response) {
                    // Try-with-resources closes the body on every path, including when the
                    // IOException below is thrown.
                    try (O responseBody = response.g) {
                        // A response whose q is false becomes an IOException, so the catch below
                        // reports it as a failure.
                        if (!response.q)
                            throw new IOException("Unexpected code " + response);

                        // The body can be read once, so it is kept for the log and the callback.
                        final String responseStr = responseBody.w();

                        if (debugEnable) {
                            w_2 headers = response.f;
                            for (int i = 0, size = headers.size(); i < size; i++) {
                                Log.i(TAG, headers.b(i) + ": " + headers.g(i));
                            }

                            Log.i(TAG, responseStr);
                        }

                        showDebugMessageIfNeeded(url, response.toString());

                        // Posted through handler so onResponse runs on the main thread.
                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResponse(responseStr);
                                }
                            });
                        }
                    } catch (final Exception e) {
                        // Any exception from the block above, including the unexpected-code one,
                        // reaches onFailure on the main thread.
                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure(e);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends json as the body with the JSON content type. Returns null when client is null.
     */
    public String post(String url, String json) {

        I_2 body = J_2.c(JSON, json);

        if (client != null) {
            b requestBuilder = new b(1);
            requestBuilder.K(url);
            requestBuilder.D(body);
            P0_2 request = new P0_2(requestBuilder);

            L_2 response = new q_2(client, request).d();
            String responseStr = response.g.w();

            showDebugMessageIfNeeded(url, responseStr);

            return responseStr;
        }
        return null;
    }


    /**
     * Callbacks follow the same thread rules as asyncGet.
     */
    public void asyncPost(final String url, String json, final ServerCallback callback) {

        I_2 body = J_2.c(JSON, json);
        b requestBuilder = new b(1);
        requestBuilder.K(url);
        requestBuilder.D(body);
        P0_2 request = new P0_2(requestBuilder);

        if (client != null) {
            new q_2(client, request).c(new l_2() {

                @Override
                public void onFailure(k_2 call, final IOException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(e);
                            }
                        });
                    }
                }

                @Override
                public void onResponse(k_2 call, final L_2 response) {
                    try (O responseBody = response.g) {
                        if (!response.q)
                            throw new IOException("Unexpected code " + response);

                        final String responseStr = responseBody.w();

                        if (debugEnable) {
                            w_2 headers = response.f;
                            for (int i = 0, size = headers.size(); i < size; i++) {
                                System.out.println(headers.b(i) + ": " + headers.g(i));
                            }

                            System.out.println(responseStr);
                        }

                        showDebugMessageIfNeeded(url, response.toString());

                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResponse(responseStr);
                                }
                            });
                        }
                    } catch (final Exception e) {
                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure(e);
                                }
                            });
                        }
                    }
                }
            });
        }
    }


    private void showDebugMessageIfNeeded(String url, String responseStr) {
        if (debugEnable) {
            Log.i(TAG, "Requesting URL = " + url);
            Log.i(TAG, "Response = " + responseStr);
        }
    }


    public Boolean getDebugEnable() {
        return debugEnable;
    }

    /**
     * Switches URL, header and body logging for every request made by this instance.
     */
    public void setDebugEnable(Boolean debugEnable) {
        this.debugEnable = debugEnable;
    }

    /**
     * Inside onResponse, both success and caught failures are delivered on the main thread.
     */
    public interface ServerCallback {
        void onResponse(String json);
        void onFailure(Exception e);
    }
}
