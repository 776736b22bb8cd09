package com.garnoria.android.sdk.positioning.internal.survey.service;

import B.P0_2;

import F9.E_2;
import F9.F_2;
import F9.J_2;
import F9.L_2;
import F9.h_2;
import F9.x_2;
import F9.y_2;
import F9.z_2;

import K9.g_2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.webkit.MimeTypeMap;

import com.google.gson.j_2;
import com.garnoria.android.sdk.positioning.internal.env.Configs;
import com.garnoria.android.sdk.positioning.internal.survey.data.APIResponse;
import com.garnoria.android.sdk.positioning.internal.survey.data.LicenseRequest;
import com.garnoria.android.sdk.positioning.internal.survey.data.LicenseResponse;
import com.garnoria.android.sdk.positioning.internal.survey.data.SitePkgResponse;
import com.garnoria.android.sdk.positioning.internal.survey.data.TracesResponse;
import com.garnoria.android.sdk.positioning.internal.survey.data.VenueIDRequest;
import com.garnoria.android.sdk.positioning.internal.survey.listener.ProgressListener;
import com.garnoria.android.sdk.positioning.internal.survey.util.CryptoUtil;
import com.garnoria.android.sdk.positioning.internal.survey.util.DeviceStatusUtils;
import com.garnoria.android.sdk.positioning.internal.survey.util.Logger;
import com.garnoria.android.sdk.positioning.internal.survey.util.SitePackageUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import la.G_2;
import la.N_2;
import la.c_2;
import la.d_2;
import la.f_2;
import la.l_2;
import la.t_2;

import ma.a;

import na.i_2;
import na.o;

/**
 * Every request through this client is sent against the Prod base URL; the same base is prefixed
 * to remote paths in submitFile.
 */
public class GarnoriaApiClient {
    public final static String baseURL = Configs.url("Prod".toLowerCase());
    public final static String TAG = GarnoriaApiClient.class.getSimpleName();

    protected String apiKey = null;
    protected Context context;
    private final N_2 retrofit;
    private final DownloadManager downloadManager;

    private final AtomicBoolean sitePkgBusy = new AtomicBoolean(false);
    private final AtomicBoolean tracesBusy = new AtomicBoolean(false);

    private String traceId = null;

    /**
     * The API key is resolved in this order: the explicit argument, then the stored preference,
     * then the app manifest meta-data. If none is found it stays null and requests go out with a
     * null key.
     */
    public GarnoriaApiClient(Context context, String apiKey) {
        this.context = context;
        if (apiKey == null) {
            try {
                SharedPreferences preferences = context.getSharedPreferences("com.garnoria.android.sdk.positioning", Context.MODE_PRIVATE);
                this.apiKey = preferences.getString("com.garnoria.sdk.apiKey", null);
                if (this.apiKey == null) {
                    BaseBundle bundle = context.getPackageManager()
                            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                    if (bundle != null) {
                        this.apiKey = bundle.getString("com.garnoria.sdk.apiKey");
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            this.apiKey = apiKey;
        }

        // Downloads share this manager, so cancel() stops whichever download is currently running.
        this.downloadManager = new DownloadManager(context);

        // The cache will enable caching the response
        final h_2 cache = new h_2(context.getCacheDir(), 2 * 1024 * 1024);

        // Add the interceptor to the client builder.
        final E_2 clientBuilder = new E_2();

        // Adds JSON Content-Type and accept headers to every request built from this client.
        clientBuilder.c.add(new JsonHeaderInterceptor());
        clientBuilder.l = cache;

        final F_2 httpClient = new F_2(clientBuilder);

        // Create retrofit builder
        final G_2 platform = G_2.b;
        final ArrayList converterFactories = new ArrayList<>();
        final ArrayList callAdapterFactories = new ArrayList<>();
        final String url = baseURL;
        Objects.requireNonNull(url, "baseUrl == null");
        final x_2 urlBuilder = new x_2();
        urlBuilder.c(null, url);
        final y_2 httpUrl = urlBuilder.a();
        final ArrayList pathSegments = httpUrl.f;
        // The base url has to end with a slash
        if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
            throw new IllegalArgumentException("baseUrl must end in /: " + httpUrl);
        }
        converterFactories.add(new a(new j_2()));
        final Executor callbackExecutor = platform.a();
        final ArrayList adapterFactories = new ArrayList<>(callAdapterFactories);
        final l_2 defaultAdapterFactory = new l_2(callbackExecutor);
        adapterFactories.addAll(Arrays.asList(new d_2[]{la.h_2.a, defaultAdapterFactory}));
        // The list is built in a fixed order: built-in converters, then the configured one, then
        // t_2.a.
        final ArrayList allConverterFactories = new ArrayList<>(converterFactories.size() + 2);
        final la.b builtInConverters = new la.b();
        builtInConverters.a_3 = true;
        allConverterFactories.add(builtInConverters);
        allConverterFactories.addAll(converterFactories);
        allConverterFactories.addAll(Collections.singletonList(t_2.a));
        this.retrofit = new N_2(httpClient, httpUrl, Collections.unmodifiableList(allConverterFactories),
                Collections.unmodifiableList(adapterFactories), callbackExecutor);
    }

    public GarnoriaApiClient(Context context) {
        this(context, null);
    }

    /**
     * Every request passing through the interceptor is rebuilt with both JSON headers before it
     * continues down the chain.
     */
    private static L_2 addJsonHeaders(z_2 chain) {
        final g_2 realChain = (g_2) chain;
        final P0_2 request = realChain.e;

        final A2.b builder = request.g();
        builder.y("Content-Type", "application/json");
        builder.y("accept", "application/json");
        builder.B((String) request.c, (J_2) request.e);

        return realChain.b(new P0_2(builder));
    }

    /**
     * Static entry point so that JsonHeaderInterceptor can reach the header logic.
     */
    public static L_2 intercept(g_2 chain) {
        return addJsonHeaders(chain);
    }

    public void cancel() {
        downloadManager.cancelDownload();
    }

    public void downloadSitePackage(String url, String fileName, DownloadManager.DownloadCompletion completion) {
        downloadManager.downloadFile(url, fileName, completion);
    }

    public void downloadTrace(String url, String fileName, DownloadManager.DownloadCompletion completion) {
        downloadManager.downloadTraceFile(url, fileName, completion);
    }

    /**
     * Only one site package request runs at a time. A call made while another is in flight returns
     * at once and never invokes the callback. Every exit path below must clear sitePkgBusy, or
     * later calls are dropped forever.
     */
    public void getSitePackageInfo(String venueId, f_2<APIResponse<SitePkgResponse>> callback) {
        if (sitePkgBusy.get()) return;

        this.sitePkgBusy.set(true);

        final SharedPreferences preferences = this.context.getSharedPreferences("com.garnoria.android.sdk.positioning", Context.MODE_PRIVATE);
        final ApiService apiService = (ApiService) retrofit.b();
        // traceId is whatever the last validate() stored, and may be null.
        final c_2<APIResponse<SitePkgResponse>> call = apiService.getSitePackageInfo(apiKey, new VenueIDRequest(venueId, traceId));
        call.F(new f_2<APIResponse<SitePkgResponse>>() {
            @Override
            public void onResponse(c_2<APIResponse<SitePkgResponse>> call, la.L_2<APIResponse<SitePkgResponse>> response) {
                if (response.a.q) {
                    // -1 means no package has been stored for this venue yet. Any server version
                    // other than -1 therefore triggers the download path.
                    final long savedVersion = preferences.getLong(venueId, -1);
                    final APIResponse<SitePkgResponse> body = response.b;
                    if (savedVersion != body.getData().getVersion()) {

                        // Sites using the IA engine get the response without a package download,
                        // and no version is saved for them.
                        if (SitePackageUtils.shouldUseIAEngine(body.getData().decodeConfig())
                        ) {
                            callback.onResponse(call, response);
                            getSitePkgBusy(GarnoriaApiClient.this).set(false);
                            return;
                        }

                        if (body.getData().getUrl() == null) {
                            callback.onFailure(call, new RuntimeException("Download Url is empty"));
                            getSitePkgBusy(GarnoriaApiClient.this).set(false);
                            return;
                        }

                        // The venue id doubles as the local file name.
                        downloadSitePackage(body.getData().getUrl(), venueId, (file, exception) -> onSitePackageDownloaded(response, preferences, venueId, callback, call, file, exception));

                    } else {
                        callback.onResponse(call, response);
                        getSitePkgBusy(GarnoriaApiClient.this).set(false);
                    }
                } else {
                    callback.onFailure(call, new RuntimeException("Request failed"));
                    getSitePkgBusy(GarnoriaApiClient.this).set(false);
                }
            }

            @Override
            public void onFailure(c_2<APIResponse<SitePkgResponse>> call, Throwable t) {
                callback.onFailure(call, t);
                getSitePkgBusy(GarnoriaApiClient.this).set(false);
            }

            // The version is saved only when a file arrived, so a failed download leaves the old
            // version and is retried on the next call. The callback gets the original response
            // either way.
            private void onSitePackageDownloaded(
                    la.L_2<APIResponse<SitePkgResponse>> response,
                    SharedPreferences preferences,
                    String venueId,
                    f_2<APIResponse<SitePkgResponse>> callback,
                    c_2<APIResponse<SitePkgResponse>> call,
                    File file,
                    Exception exception
            ) {
                if (file != null) {
                    final long version = response.b.getData().getVersion();
                    preferences.edit().putLong(venueId, version).apply();
                }
                callback.onResponse(call, response);
                getSitePkgBusy(GarnoriaApiClient.this).set(false);
            }
        });
    }

    /**
     * getFileExtensionFromUrl gives an empty extension when the path has none. The unknown lookup
     * then falls back to application/octet-stream.
     */
    private String getMimeType(String path) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (type == null) {
            type = "application/octet-stream";
        }
        return type;
    }

    /**
     * Like getSitePackageInfo, a call made while a traces request is in flight is dropped without
     * invoking the callback.
     */
    public void getTraces(String appID, int page, f_2<APIResponse<TracesResponse>> callback) {
        if (tracesBusy.get()) return;

        this.tracesBusy.set(true);

        final ApiService apiService = (ApiService) retrofit.b();
        // Pages hold 20 entries, and only validated AOS traces for the given app are requested.
        final c_2<APIResponse<TracesResponse>> call = apiService.getTraces(apiKey, 20, page, appID, "AOS", true);
        call.F(new f_2<APIResponse<TracesResponse>>() {
            @Override
            public void onResponse(c_2<APIResponse<TracesResponse>> call, la.L_2<APIResponse<TracesResponse>> response) {
                callback.onResponse(call, response);
                getTracesBusy(GarnoriaApiClient.this).set(false);
            }

            @Override
            public void onFailure(c_2<APIResponse<TracesResponse>> call, Throwable t) {
                callback.onFailure(call, t);
                getTracesBusy(GarnoriaApiClient.this).set(false);
            }
        });
    }

    /**
     * Blocking upload, so it must not run on the main thread. It returns true only on HTTP 200.
     * Any other status or an IOException reports onCompleted(filePath, false) and returns false.
     */
    public boolean submitFile(String filePath, String remotePath, String userId, ProgressListener listener) {
        assert filePath != null && remotePath != null && userId != null;
        String urlString = baseURL + remotePath;
        try {
            File file = new File(filePath);
            FileInputStream fileInputStream = new FileInputStream(file);

            long fileSize = file.length();
            String logMessage = "Begin file upload[" + filePath + "]: " + remotePath + " (" + fileSize + " bytes)" + urlString;
            Logger.v(TAG, logMessage);

            String sessionId = this.apiKey;
            String baseName = file.getName();

            // The server receives this string in x-disposition. It must match byte for byte the
            // string hashed into the key header below.
            String filenameProtected = "sub=" + baseName + ";uid=" + userId + ";iss=" + this.context.getPackageName();
            // The digest binds the API key to the file name, user id and package, and is sent as
            // "<apiKey>.<digest>".
            String digestB64 = CryptoUtil.sha256(sessionId + filenameProtected);

            HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setDoOutput(true);
            // Only the connect timeout is bounded, at 90,000 ms.
            connection.setConnectTimeout(90 * 1000);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("x-api-key", sessionId + "." + digestB64);
            connection.setRequestProperty("Content-Type", getMimeType(filePath));
            connection.setRequestProperty("x-disposition", filenameProtected);
            connection.setRequestProperty("x-referer", "com.garnoria.android.sdk.positioning");

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            byte[] buffer = new byte[4096];
            long bytesRead = 0;
            int read;
            // Progress is reported once per chunk of up to 4096 bytes. For example, a 10,000-byte
            // file reports 4096, 8192 and then 10000.
            while ((read = fileInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
                bytesRead += read;

                if (listener != null) {
                    listener.onProgressChanged(filePath, bytesRead, fileSize);
                }
            }

            outputStream.flush();
            outputStream.close();
            fileInputStream.close();

            int response = connection.getResponseCode();
            Logger.v(TAG, "Upload complete[" + filePath + "]: " + response);
            if (response == 200) {
                if (listener != null) {
                    listener.onCompleted(filePath, true);
                }
                return true;
            }
        } catch (IOException e) {
            Logger.e(TAG, "submitFile: " + e.getMessage());
        }

        if (listener != null) {
            listener.onCompleted(filePath, false);
        }
        return false;
    }

    public static AtomicBoolean getSitePkgBusy(GarnoriaApiClient client) {
        return client.sitePkgBusy;
    }

    public static AtomicBoolean getTracesBusy(GarnoriaApiClient client) {
        return client.tracesBusy;
    }

    /**
     * Returns the value it stored, so callers can chain on it.
     */
    public static String setTraceId(GarnoriaApiClient client, String traceId) {
        client.traceId = traceId;
        return traceId;
    }

    public void validate(f_2<APIResponse<LicenseResponse>> callback) {
        final ApiService apiService = (ApiService) retrofit.b();
        final c_2<APIResponse<LicenseResponse>> call = apiService.validateLicense(apiKey, new LicenseRequest(this.context.getPackageName(), DeviceStatusUtils.getDeviceId(this.context), "AOS"));
        call.F(new f_2<APIResponse<LicenseResponse>>() {
            @Override
            public void onResponse(c_2<APIResponse<LicenseResponse>> call, la.L_2<APIResponse<LicenseResponse>> response) {
                // A successful response with data replaces the trace id. Any other response clears
                // it to null. A transport failure leaves the previous value in place.
                if (response.a.q && response.b != null && response.b.getData() != null) {
                    setTraceId(GarnoriaApiClient.this, response.b.getData().getTraceId());
                } else {
                    setTraceId(GarnoriaApiClient.this, null);
                }
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(c_2<APIResponse<LicenseResponse>> call, Throwable t) {
                callback.onFailure(call, t);
            }
        });
    }

    public interface ApiService {
        /**
         * Query names and headers here must match the server's expected names exactly.
         */
        @na.f_2("/api/service/traces")
        c_2<APIResponse<TracesResponse>> getTraces(@i_2("x-api-key") String apiKey, @na.t_2("limit") int limits, @na.t_2("page") int page, @na.t_2("appId") String appId, @na.t_2("platform") String platform, @na.t_2("validated") boolean validated);

        @o("/api/sdk/site")
        c_2<APIResponse<SitePkgResponse>> getSitePackageInfo(@i_2("x-api-key") String key, @na.a VenueIDRequest body);

        @o("/api/sdk/license")
        c_2<APIResponse<LicenseResponse>> validateLicense(@i_2("x-api-key") String key, @na.a LicenseRequest body);
    }
}
