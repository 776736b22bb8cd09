/*
 * Talks to the positioning backend for license validation, site-package metadata, trace listings
 * and file uploads, resolving the API key once at construction. JSON calls go through a Retrofit
 * service whose HTTP client sets JSON headers on every request, while submitFile streams a file
 * with a raw HttpURLConnection PUT. The trace id that validate stores is sent with later
 * site-package requests, so validate should finish first. Two busy flags keep a second
 * site-package or trace request from starting while one is in flight; the flag is cleared in every
 * completion branch.
 */
package com.garnoria.android.sdk.positioning.internal.survey.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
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
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class GarnoriaApiClient {
    /**
     * Used as the Retrofit base URL and, in submitFile, as a plain string prefix to which the
     * remote path is appended.
     */
    public final static String baseURL = Configs.url("Prod".toLowerCase());
    public final static String TAG = GarnoriaApiClient.class.getSimpleName();

    protected String apiKey = null;
    protected Context context;
    private final Retrofit retrofit;
    private final DownloadManager downloadManager;

    /**
     * Set when a request starts and cleared only inside its completion callbacks; callers that
     * start a request while the flag is set get no callback at all.
     */
    private final AtomicBoolean sitePkgBusy = new AtomicBoolean(false);
    private final AtomicBoolean tracesBusy = new AtomicBoolean(false);

    /**
     * Null until validate succeeds; sent inside VenueIDRequest by getSitePackageInfo.
     */
    private String traceId = null;

    /**
     * The key is taken from the argument, then from the stored "com.garnoria.sdk.apiKey"
     * preference, then from the same key in the app manifest's meta-data, stopping at the first
     * non-null value.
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
                // If the package lookup fails the key stays null and construction continues.
                e.printStackTrace();
            }
        } else {
            this.apiKey = apiKey;
        }

        this.downloadManager = new DownloadManager(context);

        // The cache will enable caching the response
        final Cache cache = new Cache(context.getCacheDir(), 2 * 1024 * 1024);

        // Every call made through retrofit passes JsonHeaderInterceptor, and responses may be
        // served from the 2 MiB disk cache above.
        final OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new JsonHeaderInterceptor())
                .cache(cache)
                .build();

        // The base url has to end with a slash
        this.retrofit = new Retrofit.Builder()
                .baseUrl(baseURL)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();
    }

    public GarnoriaApiClient(Context context) {
        this(context, null);
    }

    /**
     * header() replaces any existing Content-Type or accept value, and the method and body are
     * copied unchanged so POST bodies still reach the server.
     */
    private static okhttp3.Response addJsonHeaders(Interceptor.Chain chain) throws IOException {
        final Request request = chain.request();

        final Request.Builder builder = request.newBuilder();
        builder.header("Content-Type", "application/json");
        builder.header("accept", "application/json");
        builder.method(request.method(), request.body());

        return chain.proceed(builder.build());
    }

    /**
     * Static entry point that JsonHeaderInterceptor delegates to.
     */
    public static okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
        return addJsonHeaders(chain);
    }

    /**
     * Only stops DownloadManager transfers; enqueued Retrofit calls and submitFile uploads are
     * unaffected.
     */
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
     * Fetches site-package metadata and downloads the package only when its version differs from
     * the one stored for this venue; the caller's callback receives the original metadata response
     * in every completed case.
     */
    public void getSitePackageInfo(String venueId, Callback<APIResponse<SitePkgResponse>> callback) {
        if (sitePkgBusy.get()) return;

        this.sitePkgBusy.set(true);

        final SharedPreferences preferences = this.context.getSharedPreferences("com.garnoria.android.sdk.positioning", Context.MODE_PRIVATE);
        final ApiService apiService = retrofit.create(ApiService.class);
        // traceId is read now, so a validate that completes later does not change this request.
        final Call<APIResponse<SitePkgResponse>> call = apiService.getSitePackageInfo(apiKey, new VenueIDRequest(venueId, traceId));
        call.enqueue(new Callback<APIResponse<SitePkgResponse>>() {
            @Override
            public void onResponse(Call<APIResponse<SitePkgResponse>> call, Response<APIResponse<SitePkgResponse>> response) {
                if (response.isSuccessful()) {
                    // The stored version defaults to -1, so a venue never downloaded before always
                    // differs; with 3 stored and 4 returned, the package is fetched.
                    final long savedVersion = preferences.getLong(venueId, -1);
                    final APIResponse<SitePkgResponse> body = response.body();
                    if (savedVersion != body.getData().getVersion()) {

                        // When the decoded config selects the IA engine, no package is downloaded
                        // and no version is stored, so the next call takes this branch again.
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

                        // The venue id becomes the local file name; the busy flag stays set until
                        // onSitePackageDownloaded runs.
                        downloadSitePackage(body.getData().getUrl(), venueId, (file, exception) -> onSitePackageDownloaded(response, preferences, venueId, callback, call, file, exception));

                    } else {
                        // Versions match, so the previously downloaded package is assumed current.
                        callback.onResponse(call, response);
                        getSitePkgBusy(GarnoriaApiClient.this).set(false);
                    }
                } else {
                    // Non-2xx HTTP status; the server's body is not passed on, only a generic
                    // exception.
                    callback.onFailure(call, new RuntimeException("Request failed"));
                    getSitePkgBusy(GarnoriaApiClient.this).set(false);
                }
            }

            @Override
            public void onFailure(Call<APIResponse<SitePkgResponse>> call, Throwable t) {
                callback.onFailure(call, t);
                getSitePkgBusy(GarnoriaApiClient.this).set(false);
            }

            // Records the version only when a file came back, so a failed download is retried on
            // the next call; the callback still gets the response and the exception is not
            // forwarded.
            private void onSitePackageDownloaded(
                    Response<APIResponse<SitePkgResponse>> response,
                    SharedPreferences preferences,
                    String venueId,
                    Callback<APIResponse<SitePkgResponse>> callback,
                    Call<APIResponse<SitePkgResponse>> call,
                    File file,
                    Exception exception
            ) {
                if (file != null) {
                    final long version = response.body().getData().getVersion();
                    preferences.edit().putLong(venueId, version).apply();
                }
                callback.onResponse(call, response);
                getSitePkgBusy(GarnoriaApiClient.this).set(false);
            }
        });
    }

    /**
     * Falls back to application/octet-stream when the path has no extension or the extension is
     * unknown to MimeTypeMap.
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
     * Lists one page of traces; the result, success or failure, is forwarded unchanged before the
     * busy flag is cleared.
     */
    public void getTraces(String appID, int page, Callback<APIResponse<TracesResponse>> callback) {
        if (tracesBusy.get()) return;

        this.tracesBusy.set(true);

        final ApiService apiService = retrofit.create(ApiService.class);
        // Page size is fixed at 20, platform at "AOS", and only validated traces are requested.
        final Call<APIResponse<TracesResponse>> call = apiService.getTraces(apiKey, 20, page, appID, "AOS", true);
        call.enqueue(new Callback<APIResponse<TracesResponse>>() {
            @Override
            public void onResponse(Call<APIResponse<TracesResponse>> call, Response<APIResponse<TracesResponse>> response) {
                callback.onResponse(call, response);
                getTracesBusy(GarnoriaApiClient.this).set(false);
            }

            @Override
            public void onFailure(Call<APIResponse<TracesResponse>> call, Throwable t) {
                callback.onFailure(call, t);
                getTracesBusy(GarnoriaApiClient.this).set(false);
            }
        });
    }

    /**
     * Uploads one file with a signed PUT and returns true only on HTTP 200; listener.onCompleted
     * runs exactly once per call, with true on that path and false for any other status or an
     * IOException.
     */
    public boolean submitFile(String filePath, String remotePath, String userId, ProgressListener listener) {
        // Checked only when assertions are enabled; otherwise nulls surface later as exceptions or
        // the text "null".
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

            // For file a.bin, user u1 and package com.example.app this is
            // "sub=a.bin;uid=u1;iss=com.example.app", sent verbatim as x-disposition.
            String filenameProtected = "sub=" + baseName + ";uid=" + userId + ";iss=" + this.context.getPackageName();
            // The digest covers the API key plus the disposition string, so the server can check
            // that the header values belong together.
            String digestB64 = CryptoUtil.sha256(sessionId + filenameProtected);

            HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setDoOutput(true);
            connection.setConnectTimeout(90 * 1000);
            connection.setRequestMethod("PUT");
            // Sent as "<apiKey>.<digest>".
            connection.setRequestProperty("x-api-key", sessionId + "." + digestB64);
            connection.setRequestProperty("Content-Type", getMimeType(filePath));
            connection.setRequestProperty("x-disposition", filenameProtected);
            connection.setRequestProperty("x-referer", "com.garnoria.android.sdk.positioning");

            // Writes in 4096-byte chunks and reports cumulative bytes; a 10000-byte file reports
            // 4096, 8192, then 10000.
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            byte[] buffer = new byte[4096];
            long bytesRead = 0;
            int read;
            while ((read = fileInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
                bytesRead += read;

                if (listener != null) {
                    listener.onProgressChanged(filePath, bytesRead, fileSize);
                }
            }

            // The body must be closed before getResponseCode, which waits for the server's reply.
            outputStream.flush();
            outputStream.close();
            fileInputStream.close();

            int response = connection.getResponseCode();
            Logger.v(TAG, "Upload complete[" + filePath + "]: " + response);
            // Any other status, including 201 or 204, falls through to the failure report below.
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

    /**
     * Static accessors let the anonymous callbacks reach the busy flags through
     * GarnoriaApiClient.this.
     */
    public static AtomicBoolean getSitePkgBusy(GarnoriaApiClient client) {
        return client.sitePkgBusy;
    }

    public static AtomicBoolean getTracesBusy(GarnoriaApiClient client) {
        return client.tracesBusy;
    }

    public static String setTraceId(GarnoriaApiClient client, String traceId) {
        client.traceId = traceId;
        return traceId;
    }

    /**
     * Validates the license for this app, device and platform "AOS"; a successful response with
     * data stores its trace id, any other response clears it, and a transport failure leaves the
     * previous value.
     */
    public void validate(Callback<APIResponse<LicenseResponse>> callback) {
        final ApiService apiService = retrofit.create(ApiService.class);
        final Call<APIResponse<LicenseResponse>> call = apiService.validateLicense(apiKey, new LicenseRequest(this.context.getPackageName(), DeviceStatusUtils.getDeviceId(this.context), "AOS"));
        call.enqueue(new Callback<APIResponse<LicenseResponse>>() {
            @Override
            public void onResponse(Call<APIResponse<LicenseResponse>> call, Response<APIResponse<LicenseResponse>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    setTraceId(GarnoriaApiClient.this, response.body().getData().getTraceId());
                } else {
                    setTraceId(GarnoriaApiClient.this, null);
                }
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<APIResponse<LicenseResponse>> call, Throwable t) {
                callback.onFailure(call, t);
            }
        });
    }

    /**
     * The leading slash in each path makes Retrofit resolve it against the host root, replacing
     * any path in baseURL.
     */
    public interface ApiService {
        @GET("/api/service/traces")
        Call<APIResponse<TracesResponse>> getTraces(@Header("x-api-key") String apiKey, @Query("limit") int limit, @Query("page") int page, @Query("appId") String appId, @Query("platform") String platform, @Query("validated") boolean validated);

        @POST("/api/sdk/site")
        Call<APIResponse<SitePkgResponse>> getSitePackageInfo(@Header("x-api-key") String key, @Body VenueIDRequest body);

        @POST("/api/sdk/license")
        Call<APIResponse<LicenseResponse>> validateLicense(@Header("x-api-key") String key, @Body LicenseRequest body);
    }
}
