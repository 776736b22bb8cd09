package B;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.google.gson.Gson;
import com.zenmeria.zeelosdk.lite.mapui.Configure;
import com.zenmeria.zeelosdk.lite.mapui.MeldeliaMapSDK;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import R.PluginBridge;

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
        params.put("keyStore", getSignature());
        params.put("type", "0");
        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), extra.toJson(params));
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(url + "api/meldelia-api/licenseApp/validation")
                .post(body)
                .build();
        builder.build().newCall(request).enqueue(new PluginBridge(0, this));
    }

    /**
     * The SHA-256 of the first signing certificate as colon-separated uppercase hex, or null.
     */
    private String getSignature() {
        try {
            Signature signature = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA256").digest(signature.toByteArray())) {
                hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
