/*
 * Sends HTTP GET and JSON POST requests through one OkHttp client that caches responses on disk in
 * the app's cache directory. Each verb has two forms. The blocking form returns the body string on
 * the caller's thread. The enqueued form reports through ServerCallback: it reads the body on
 * OkHttp's worker thread, then posts either onResponse or onFailure to the main thread through the
 * shared handler. All four methods share the debugEnable flag, which turns on logging of URLs,
 * headers and responses.
 */
package com.zenmeria.syvolor.corefoundation;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

public class BaseServerManager {
    /**
     * Disk cache limit: 10 * 1024 * 1024 = 10,485,760 bytes (10 MiB).
     */
    private static final int CACHE_SIZE_BYTES = 10 * 1024 * 1024;
    static final String TAG = BaseServerManager.class.getSimpleName();

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private OkHttpClient client;
    /**
     * Bound to the main looper, so every Runnable posted here, and with it every ServerCallback
     * call, runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean requesting = false;
    /**
     * Boxed flag that is auto-unboxed in each debug check; false keeps all debug logging silent.
     */
    Boolean debugEnable = false;

    /**
     * Builds the client once, so every request made through this instance shares its connection
     * pool and its cache in context.getCacheDir().
     */
    public BaseServerManager(Context context) {
        OkHttpClient.Builder configBuilder = new OkHttpClient.Builder();
        configBuilder.cache(new Cache(context.getCacheDir(), CACHE_SIZE_BYTES));
        client = configBuilder.build();
    }


    /**
     * Blocks until the whole body has been read, so it must run off the main thread. The body is
     * returned whatever the status code, so an error page comes back as a normal string; null
     * comes back only when client is null.
     */
    public String get(String url) throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        if (client != null) {
            Response response = client.newCall(request).execute();
            ResponseBody body = response.body();
            String responseStr = body.string();

            showDebugMessageIfNeeded(url, responseStr);

            return responseStr;
        }
        return null;
    }

    public void asyncGet(final String url, final ServerCallback callback) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        if (client != null) {
            // enqueue returns at once, and OkHttp calls the callback below on its own background
            // thread.
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, final IOException e) {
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
                public void onResponse(Call call, final Response response) {
                    // try-with-resources closes the body on every path, including the thrown
                    // non-success case.
                    try (ResponseBody responseBody = response.body()) {
                        // An unsuccessful response becomes an IOException, so the catch below
                        // reports it as a failure.
                        if (!response.isSuccessful())
                            throw new IOException("Unexpected code " + response);

                        // The body can be read once, so it is kept for the log and the callback.
                        final String responseStr = responseBody.string();

                        // Header names and values go to Logcat one per line, followed by the body.
                        if (debugEnable) {
                            Headers headers = response.headers();
                            for (int i = 0, size = headers.size(); i < size; i++) {
                                Log.i(TAG, headers.name(i) + ": " + headers.value(i));
                            }

                            Log.i(TAG, responseStr);
                        }

                        // Logs the response summary (protocol, code, message, URL) rather than the
                        // body, which was already logged above when debugging is on.
                        showDebugMessageIfNeeded(url, response.toString());

                        if (callback != null) {
                            // responseStr is final so the posted Runnable can still use it after
                            // the body has been closed.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResponse(responseStr);
                                }
                            });
                        }
                    } catch (final Exception e) {
                        // Covers the non-success IOException and any failure while reading the
                        // body, so the caller gets one of onResponse or onFailure for the request.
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
     * Follows the same blocking rule as get: the string is sent as a UTF-8 JSON body, and the
     * response body is returned without a status check.
     */
    public String post(String url, String json) throws IOException {

        RequestBody body = RequestBody.create(JSON, json);

        if (client != null) {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.post(body);
            Request request = requestBuilder.build();

            Response response = client.newCall(request).execute();
            String responseStr = response.body().string();

            showDebugMessageIfNeeded(url, responseStr);

            return responseStr;
        }
        return null;
    }


    /**
     * Follows the same flow as asyncGet but sends a JSON body; the debug headers and body go to
     * standard output rather than Logcat, while the URL and response summary still go through Log.
     */
    public void asyncPost(final String url, String json, final ServerCallback callback) {

        RequestBody body = RequestBody.create(JSON, json);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(body);
        Request request = requestBuilder.build();

        if (client != null) {
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, final IOException e) {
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
                public void onResponse(Call call, final Response response) {
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful())
                            throw new IOException("Unexpected code " + response);

                        final String responseStr = responseBody.string();

                        if (debugEnable) {
                            Headers headers = response.headers();
                            for (int i = 0, size = headers.size(); i < size; i++) {
                                System.out.println(headers.name(i) + ": " + headers.value(i));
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


    /**
     * Synchronous callers pass the body here, while the async callbacks pass the response summary.
     */
    private void showDebugMessageIfNeeded(String url, String responseStr) {
        if (debugEnable) {
            Log.i(TAG, "Requesting URL = " + url);
            Log.i(TAG, "Response = " + responseStr);
        }
    }


    public Boolean getDebugEnable() {
        return debugEnable;
    }

    public void setDebugEnable(Boolean debugEnable) {
        this.debugEnable = debugEnable;
    }

    /**
     * The async methods call both methods on the main thread; onFailure receives either the
     * transport IOException or the non-success or read exception.
     */
    public interface ServerCallback {
        void onResponse(String json);
        void onFailure(Exception e);
    }
}
