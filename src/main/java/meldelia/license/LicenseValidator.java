/*
 * Checks with a remote service that the app's signing certificate and API key are licensed, in two
 * chained HTTP POSTs. validateAppSignature sends the API key, package name and certificate
 * fingerprint; its mode-0 ValidationCallback calls validateLicense on success, which sends the API
 * key with version as service code and is answered by a mode-1 callback. Results go to
 * locationManager, which must be set before replies arrive for any listener call to happen.
 */
package meldelia.license;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.zenmeria.zeelosdk.lite.location.Configure;
import com.zenmeria.zeelosdk.lite.location.MeldeliaLocationManager;
import com.google.gson.Gson;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class LicenseValidator {

    /**
     * Shared with ValidationCallback, which uses it to parse the replies.
     */
    public final Gson gson = new Gson();
    /**
     * Sent as the only service code and matched against the serviceCode entries in the license
     * reply.
     */
    public final String version = "1.1";
    public final Context context;
    /**
     * Joined to each path by plain concatenation, so it needs its own trailing slash.
     */
    public String baseUrl = "";
    public String apiKey = "";
    public MeldeliaLocationManager locationManager;

    public LicenseValidator(Context context, String apiKey) {
        this.context = context;
        this.baseUrl = Configure.getEndPoint2();
        this.apiKey = apiKey;
    }

    /**
     * Returns at once: enqueue runs the call on OkHttp's dispatcher thread, so synchronized covers
     * only building the request, not the reply.
     */
    public synchronized void validateAppSignature() {

        final String validationUrl = baseUrl + "api/meldelia-api/licenseApp/validation";

        // A new client with 60-second connect, read and write timeouts is built per call and
        // retries on connection failure.
        OkHttpClient.Builder cfg = new OkHttpClient.Builder();
        cfg.connectTimeout(60L, TimeUnit.SECONDS);
        cfg.readTimeout(60L, TimeUnit.SECONDS);
        cfg.writeTimeout(60L, TimeUnit.SECONDS);
        cfg.retryOnConnectionFailure(true);
        OkHttpClient client = cfg.build();

        String appId = context.getApplicationContext().getPackageName();
        String keyStore = getSignature(context);
        HashMap<String, String> map = new HashMap<>();
        map.put("apiKey", apiKey);
        map.put("appId", appId);
        map.put("keyStore", keyStore);
        map.put("type", "0");
        // The type token tells Gson to write the map as a flat JSON object of strings; type is the
        // string "0".
        String json = gson.toJson(map, new StringMapTypeToken().getType());

        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), json);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.post(body);
        requestBuilder.url(validationUrl);
        Request request = requestBuilder.build();

        Call call = client.newCall(request);
        call.enqueue(new ValidationCallback(this, 0));
    }

    synchronized void validateLicense() {

        final String validateLicense = baseUrl + "api/meldelia-api/license/check/service";

        OkHttpClient.Builder cfg = new OkHttpClient.Builder();
        cfg.connectTimeout(60L, TimeUnit.SECONDS);
        cfg.readTimeout(60L, TimeUnit.SECONDS);
        cfg.writeTimeout(60L, TimeUnit.SECONDS);
        cfg.retryOnConnectionFailure(true);
        OkHttpClient client = cfg.build();

        HashMap<String, Object> map = new HashMap<>();
        // An array, so Gson writes serviceCode as a JSON list holding one entry.
        String[] serviceCode = new String[]{version};
        map.put("apiKey", apiKey);
        map.put("serviceCode", serviceCode);
        String json = gson.toJson(map, new ObjectMapTypeToken().getType());

        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), json);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.post(body);
        requestBuilder.url(validateLicense);
        Request request = requestBuilder.build();

        Call call = client.newCall(request);
        call.enqueue(new ValidationCallback(this, 1));
    }

    /**
     * Returns the SHA-256 digest of the first signing certificate as uppercase hex byte pairs
     * joined by colons, or null if any step throws.
     */
    public static String getSignature(Context context) {

        String result;
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            int flags = PackageManager.GET_SIGNATURES;
            PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
            Signature signature = packageInfo.signatures[0];
            byte[] bytes = signature.toByteArray();
            byte[] fingerprint = MessageDigest.getInstance("SHA256").digest(bytes);
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < fingerprint.length; i++) {
                // Masking with 0xFF makes negative bytes positive and a leading zero pads single
                // digits, so bytes 0x0A and 0xF3 give "0A:F3:".
                String _s = Integer.toHexString(0x000000FF & fingerprint[i]).toUpperCase(Locale.US);
                if (_s.length() == 1) {
                    s.append("0");
                }
                s.append(_s).append(":");
            }
            String _s = s.toString();
            // Drops the trailing colon; a SHA-256 digest is never empty, so there is always one to
            // drop.
            result = _s.substring(0, _s.length() - 1);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            result = null;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            result = null;
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

}
