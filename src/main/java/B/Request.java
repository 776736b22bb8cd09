package B;

import android.app.Application;

import com.google.gson.Gson;
import com.zenmeria.zeelosdk.lite.mapui.Configure;
import com.zenmeria.zeelosdk.lite.mapui.MeldeliaMapSDK;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import R.PluginBridge;

import meldelia.license.LicenseValidator;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * The map SDK's licence check. start() sends the app id and signing fingerprint to the Meldelia
 * server; PluginBridge's reply handler sets MeldeliaMapSDK.isSignaturePass and, on a pass, asks for
 * the licence of service code for key, whose reply licensecheck.ServiceCheckCallback turns into
 * isLicensePass.
 */
public final class Request {
    public final Application application;
    public final Gson extra = new Gson();
    public final String url = Configure.getDOMAIN();
    /**
     * The Meldelia lite service code, the one the location SDK's licence check asks for too.
     */
    public final String code = "1.1";
    public final String key;
    public MeldeliaMapSDK.InitListener listener;

    public Request(Application application, String key) {
        this.application = application;
        this.key = key;
    }

    public void start() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(Configure.CONNECT_SECONDS_TIMEOUT, TimeUnit.SECONDS);
        builder.readTimeout(Configure.CONNECT_SECONDS_TIMEOUT, TimeUnit.SECONDS);
        builder.writeTimeout(Configure.CONNECT_SECONDS_TIMEOUT, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);
        HashMap<String, String> params = new HashMap<>();
        params.put("apiKey", key);
        params.put("appId", application.getPackageName());
        params.put("keyStore", LicenseValidator.getSignature(application));
        params.put("type", "0");
        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), extra.toJson(params));
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(url + "api/meldelia-api/licenseApp/validation")
                .post(body)
                .build();
        builder.build().newCall(request).enqueue(new PluginBridge(0, this));
    }
}
