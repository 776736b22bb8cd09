/*
 * Checks a per-module SDK license against a remote HTTP endpoint and caches the outcome in
 * SharedPreferences. getSharedInstance lazily creates one instance that gathers a device id, a
 * user agent, the manifest license key and a subscription key from a raw JSON resource. validate
 * returns early for modules already resolved in this process. While the stored validity time is in
 * the future it answers from the cached flag; otherwise it sends the module name and key
 * asynchronously and stores the new validity time and flag before calling back.
 */
package com.zenmeria.syvolor.common;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.zenmeria.syvolor.corefoundation.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class OnlineValidator {

    /**
     * Set on the first getSharedInstance call; the Context passed on later calls is ignored.
     */
    private static OnlineValidator sharedInstance;

    private Context context;
    private String licenseKey;

    /**
     * Maps a module index to the name used in the request body and as the prefix of preference
     * keys; only index 0, "location", is registered.
     */
    private HashMap<Integer, String> moduleNames;
    /**
     * Marks modules whose network check has finished in this process; validate returns for them
     * without invoking the callback.
     */
    private HashMap<Integer, Boolean> moduleValidated;

    private SharedPreferences preferences;

    private String deviceId;
    private String userAgent;
    private String appPackageName;

    private Gson gson;

    private OkHttpClient httpClient;

    private String subscriptionKey;

    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    private OnlineValidator(Context context) {
        OkHttpClient.Builder config = new OkHttpClient.Builder();
        httpClient = config.build();

        this.context = context;

        GsonBuilder builder = new GsonBuilder();
        // Infinite or NaN doubles are written as 0 and all others through BigDecimal, so
        // serialized JSON never contains Infinity or NaN.
        builder.registerTypeAdapter(Double.class, new JsonSerializer() {
            public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
                if (src.isInfinite() || src.isNaN()) {
                    src = 0.0;
                }
                return new JsonPrimitive(BigDecimal.valueOf(src));
            }

            @Override
            public JsonElement serialize(Object o, Type type, JsonSerializationContext serializationContext) {
                // Gson calls this Object overload through the raw interface; it casts to Double
                // and forwards to the method above.
                return this.serialize((Double) o, type, serializationContext);
            }
        });
        gson = builder.create();

        moduleNames = new HashMap<>();
        moduleNames.put(0, "location");

        moduleValidated = new HashMap<>();

        preferences = context.getSharedPreferences("OnlineValidator", Context.MODE_PRIVATE);

        appPackageName = context.getApplicationContext().getPackageName();

        // A random UUID is generated once and stored, so the same device id is sent on later
        // launches.
        if (preferences.contains("sbn_device_id")) {
            deviceId = preferences.getString("sbn_device_id", "");
        } else {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("sbn_device_id", deviceId).commit();
        }

        String packageName = context.getApplicationContext().getPackageName();
        String versionName = null;
        try {
            // If the lookup fails, versionName stays null and the user agent then contains the
            // text "null".
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = Build.VERSION.RELEASE;
        if (version == null) {
            version = "unknown";
        } else {
            version = "Android " + version;
        }
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null) {
            manufacturer = "unknown";
        }
        String model = Build.MODEL;
        if (model == null) {
            model = "unknown";
        }

        // Example: package "a.b", version "1.2", release "13", maker "M", model "P" gives "a.b/1.2
        // (Android; Android 13; M/P)".
        userAgent = packageName + "/" + versionName + " (Android; " + version + "; " + manufacturer + "/" + model + ")";

        try {
            // Any failure here, including missing meta-data, is only logged and leaves licenseKey
            // null, which the request body then writes as null.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            licenseKey = ai.metaData.getString("SBNAppID");
        }
        catch (Exception ex) {
            Log.e("", "Failed to retrive license key");
        }

        try {
            // The buffer is sized by available(). subscriptionKey stays null without apiSecurity
            // and becomes empty when only subscriptionKey is missing; any exception is ignored.
            InputStream inputStream = context.getResources().openRawResource(R.raw.syvolor_configuration);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String str = new String(buffer, "UTF-8");
            JSONObject object = new JSONObject(str);
            if (object.has("apiSecurity")) {
                JSONObject apiSecurity = object.getJSONObject("apiSecurity");
                if (apiSecurity.has("subscriptionKey")) {
                    subscriptionKey = apiSecurity.getString("subscriptionKey");
                } else {
                    subscriptionKey = "";
                }
            }
        } catch (Exception ex) {
        }
    }

    public static OnlineValidator getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new OnlineValidator(context);
        }
        return sharedInstance;
    }

    public void validate(final int moduleIndex, HashMap<String, String> headers, final OnlineValiidatorCallback callback) {

        // Once a module's check has completed in this process, later calls return at once and
        // never invoke the callback.
        if (moduleValidated.containsKey(moduleIndex) == true && moduleValidated.get(moduleIndex) == true) {
            return;
        }

        long validityTimestamp = getValidityTimestamp(moduleIndex);
        // Validity times are in milliseconds, so the default of 0 for a module with nothing stored
        // always leads to a network request.
        if (validityTimestamp < System.currentTimeMillis()) {

            // The system property syvolor.licence.url can point the check at another host.
            String url = System.getProperty("syvolor.licence.url", "https://network-api.example/api/license/v1/license-validation");

            // For module 0 this gives {"sdk_module":"location","licenseKey":...} with the manifest
            // key inserted by plain concatenation.
            String body = "{\"sdk_module\":\"" + moduleNames.get(moduleIndex) + "\",\"licenseKey\":\"" + licenseKey + "\"}";

            RequestBody requestBody = RequestBody.create(jsonMediaType, body);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.post(requestBody);

            requestBuilder.header("api-version", "v1");
            requestBuilder.header("Ocp-Apim-Subscription-Key", subscriptionKey);
            requestBuilder.header("sbn-application", appPackageName);
            requestBuilder.header("sbn-device-id", deviceId);
            requestBuilder.header("Content-Type", "application/json");
            requestBuilder.header("SBN-Client-Request-Id", UUID.randomUUID().toString());
            requestBuilder.header("SBN-Client-User-Agent", userAgent);

            // Caller headers are set last, and header() replaces any existing value with the same
            // name, so they override the defaults above.
            for (String key : headers.keySet()) {
                requestBuilder.header(key, headers.get(key));
            }

            Request request = requestBuilder.build();
            Call realCall = httpClient.newCall(request);
            // enqueue runs the request on OkHttp's dispatcher threads, so the handlers below, and
            // the callback they invoke, run off the caller's thread.
            realCall.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("", "Online validation failed");
                    // A network failure still marks the module resolved, stores it as invalid and
                    // sets the next check one day ahead (86400000 ms).
                    moduleValidated.put(moduleIndex, true);
                    setLicenseValid(false, moduleIndex);
                    setValidityTimestamp(System.currentTimeMillis() + 86400000, moduleIndex);
                    callback.onResolved(false);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d("", "Online validation responded");
                    moduleValidated.put(moduleIndex, true);
                    // Only status 200 counts as valid; the reply's validity time is in seconds and
                    // is multiplied by 1000 to match currentTimeMillis, so 3600 becomes 3600000.
                    if (response.code() == 200) {
                        String jStr = response.body().string();
                        ValidationResponse validationResponse = gson.fromJson(jStr, ValidationResponse.class);
                        setValidityTimestamp(validationResponse.licenseValidityTimestamp * 1000, moduleIndex);
                        setLicenseValid(true, moduleIndex);
                        callback.onResolved(true);
                    } else {
                        // Any other status is handled like a network failure, with a retry one day
                        // later.
                        setLicenseValid(false, moduleIndex);
                        setValidityTimestamp(System.currentTimeMillis() + 86400000, moduleIndex);
                        callback.onResolved(false);
                    }
                }
            });
        } else {
            // Inside the validity window the cached flag is returned synchronously without network
            // access, and it is false if none was ever stored.
            callback.onResolved(isLicenseValid(moduleIndex));
        }
    }

    /**
     * Preference keys are the module name plus a suffix, such as location_license_valid for module
     * 0.
     */
    private boolean isLicenseValid(int moduleIndex) {
        return preferences.getBoolean(moduleNames.get(moduleIndex) + "_license_valid", false);
    }

    private void setLicenseValid(boolean isValid, int moduleIndex) {
        preferences.edit().putBoolean(moduleNames.get(moduleIndex) + "_license_valid", isValid).commit();
    }

    private long getValidityTimestamp(int moduleIndex) {
        return preferences.getLong(moduleNames.get(moduleIndex) + "_license_validity_timestamp", 0);
    }

    /**
     * commit writes to storage before returning, so the timestamp is stored before the callback
     * runs.
     */
    private void setValidityTimestamp(long timestamp, int moduleIndex) {
        preferences.edit().putLong(moduleNames.get(moduleIndex) + "_license_validity_timestamp", timestamp).commit();
    }

}
