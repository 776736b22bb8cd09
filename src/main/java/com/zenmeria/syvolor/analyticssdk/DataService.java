/*
 * Collects analytics samples of two kinds, beacon (type 0) and location history (type 1), and
 * uploads them in batches as JSON over HTTP. Each type has a small config map that sets how many
 * samples make one log cycle, the minimum seconds between cycles, and how many cycles trigger an
 * upload. addSample enriches a sample with shared device and app fields, writes it to a per-type
 * in-memory map and to a numbered file on disk, and counts completed cycles. When the cycle limit
 * is reached, uploadSamples posts the whole cache and clearCache deletes both the files and the
 * map. The constructor reloads cached files, so samples written before a restart are still counted
 * and uploaded.
 */
package com.zenmeria.syvolor.analyticssdk;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenmeria.syvolor.analyticssdk.providers.AWSPinpointProvider;
import com.zenmeria.syvolor.analyticssdk.providers.AnalyticsMultipleProvider;
import com.zenmeria.syvolor.analyticssdk.providers.AnalyticsProvider;
import com.zenmeria.syvolor.analyticssdk.providers.AppCenterProvider;
import com.zenmeria.syvolor.corefoundation.utils.Hash;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class DataService {
    public final static int DataServiceTypeBeacon = 0;
    public final static int DataServiceTypeLocationHistory = 1;

    private static DataService sharedInstance = null;
    private Context context;

    /**
     * Per-type settings keyed by the type constants; addSample casts the numeric entries to int,
     * so the setters must keep storing Integer values.
     */
    Map<Integer, Map<String, Object>> logConfigs;
    /**
     * Per-type cache mapping the keys "0", "1", … to sample maps; the keys stay contiguous because
     * each new sample is stored under the current size.
     */
    Map<Integer, Map<String, Map>> logCaches;
    /**
     * Completed log cycles per type since the last upload; reset to 0 when an upload happens.
     */
    Map<Integer, Integer> cycleCounts;
    /**
     * Epoch seconds at which each type last completed a cycle; these start at 0 and are not
     * persisted, so the first sample after startup always passes the interval check.
     */
    Map<Integer, Long> lastLogTimes;

    Map<String, Object> commonFields;
    private String appPackageName;
    private String deviceId;

    private String subscriptionKey;

    private Gson gson;
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    private OkHttpClient httpClient;

    private boolean ceipEnabled = false;

    /**
     * Each type gets its own directory under the app files directory, named by its
     * TrackingLogCacheNameKey, and each sample is stored there as "<name>.cache".
     */
    private File cacheFile(String name, int type) {
        File fileDirectory = new File(context.getFilesDir(), (String) this.logConfigs.get(type).get("TrackingLogCacheNameKey"));
        if (fileDirectory.exists() == false)
            fileDirectory.mkdir();

        return new File(fileDirectory, name + ".cache");
    }

    /**
     * Returns null when the file is missing or cannot be deserialized; loadCaches treats that null
     * as the end of the sequence.
     */
    private Map readCache(String name, int type) {
        Map result = null;
        try {
            FileInputStream fileIn = new FileInputStream(this.cacheFile(name, type));
            ObjectInputStream in = new ObjectInputStream(fileIn);
            result = (Map) in.readObject();
            fileIn.close();
            in.close();
        } catch (IOException | ClassNotFoundException e) {
        }

        return result;
    }

    /**
     * Deletes one file per key in the in-memory map before clearing the map, so loadCaches will
     * not reload samples that were already sent.
     */
    private void clearCache(int type) {
        for (String key : this.logCaches.get(type).keySet()) {
            File cacheFile = this.cacheFile(key, type);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        }

        this.logCaches.get(type).clear();
    }

    /**
     * Reads "0.cache", "1.cache", … in order and stops at the first file that is missing or
     * unreadable. A gap therefore hides any later files, and the keys it rebuilds always run from
     * "0" without holes.
     */
    private Map<String, Map> loadCaches(int type) {
        Map<String, Map> caches = new HashMap<String, Map>();
        Map cache = null;
        int count = 0;
        do {
            String name = count + "";
            cache = this.readCache(name, type);
            if (cache != null) {
                caches.put(count + "", cache);
                count++;
            }
        } while (cache != null);

        return caches;
    }

    /**
     * The sample goes into the in-memory map before the disk write, so it stays in memory even
     * when the write fails and false is returned; addSample ignores the return value.
     */
    private boolean writeCache(Map data, String key, int type) {
        try {
            this.logCaches.get(type).put(key, data);

            FileOutputStream fileOut = new FileOutputStream(this.cacheFile(key, type));
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(data);
            fileOut.close();
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Serializes the cached samples as one JSON array and posts it asynchronously. If
     * serialization throws, nothing is sent.
     */
    private void uploadSamples(Collection<Map> cache) {
        String jsonData = "";
        try {
            jsonData = gson.toJson(cache);
        } catch (Exception e) {
            Log.e(DataService.class.getName(), e.getMessage());
            return;
        }

        RequestBody body = RequestBody.create(JSON, jsonData);

        Request.Builder requestBuilder = new Request.Builder();
        // The system property syvolor.analytics.url can point the upload at another host.
        requestBuilder.url(System.getProperty("syvolor.analytics.url", "https://analytics-api.example/api/data/v1/sdkevent"));
        requestBuilder.post(body);
        requestBuilder.header("api-version", "v1");
        requestBuilder.header("Ocp-Apim-Subscription-Key", subscriptionKey);
        requestBuilder.header("sbn-application", appPackageName);
        requestBuilder.header("sbn-device-id", deviceId);
        Request request = requestBuilder.build();

        // The callbacks only log. addSample clears the cache right after enqueueing and does not
        // wait for either outcome.
        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("", "Data service failed");
            }

            @Override
            public void onResponse(Call call, Response response){
                Log.d("", "Data service responded");
            }
        });

    }

    /**
     * Private constructor, reached only through getSharedInstance. It builds the Gson instance,
     * the per-type configs and caches, the shared fields and the device id, and finally reads the
     * raw configuration resource.
     */
    private DataService(Context context) {
        this.httpClient = new OkHttpClient.Builder().build();
        this.ceipEnabled = false;

        this.context = context;
        GsonBuilder builder = new GsonBuilder();
        // Infinite and NaN values are written as 0
        JsonSerializer<Double> serializer = new JsonSerializer<Double>() {
            // JSON has no literal for NaN or Infinity, and Gson rejects them by default, so these
            // values become 0.0 before BigDecimal formatting.
            @Override
            public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
                double result = 0.0;
                if (src.isInfinite() == false && src.isNaN() == false)
                    result = src;

                return new JsonPrimitive(BigDecimal.valueOf(result));
            }
        };
        builder.registerTypeAdapter(Double.class, serializer);
        this.gson = builder.create();

        this.logConfigs = new HashMap<Integer, Map<String, Object>>();

        HashMap<String, Object> logConfig = new HashMap<String, Object>();
        // Beacon: 5 samples make a cycle, cycles are at least 5 s apart, and the 6th cycle
        // triggers an upload, which is 30 samples.
        logConfig.put("TrackingMaxSamplesPerLogCycleKey", 5);
        logConfig.put("TrackingBetweenLogCycleIntervalKey", 5);
        logConfig.put("TrackingMaxLogCyclePerEventKey", 6);
        logConfig.put("TrackingLogCacheNameKey", "BEACON_Beacon_Info");

        this.logConfigs.put(DataServiceTypeBeacon, logConfig);

        logConfig = new HashMap<String, Object>();
        // Location: every sample completes a cycle, cycles are at least 30 s apart, and an upload
        // happens after 10 samples.
        logConfig.put("TrackingMaxSamplesPerLogCycleKey", 1);
        logConfig.put("TrackingBetweenLogCycleIntervalKey", 30);
        logConfig.put("TrackingMaxLogCyclePerEventKey", 10);
        logConfig.put("TrackingLogCacheNameKey", "LOCATION_Device_Coordinates");

        this.logConfigs.put(DataServiceTypeLocationHistory, logConfig);

        this.logCaches = new HashMap<Integer, Map<String, Map>>();
        this.logCaches.put(DataServiceTypeBeacon, this.loadCaches(DataServiceTypeBeacon));

        this.logCaches.put(DataServiceTypeLocationHistory, this.loadCaches(DataServiceTypeLocationHistory));

        this.cycleCounts = new HashMap<Integer, Integer>();
        // Rebuilds cycle counts from the reloaded caches, for example 12 cached beacon samples / 5
        // = 2 completed cycles; location uses the size directly because one sample makes one
        // cycle.
        this.cycleCounts.put(DataServiceTypeBeacon, this.logCaches.get(DataServiceTypeBeacon).size() / 5);
        this.cycleCounts.put(DataServiceTypeLocationHistory, this.logCaches.get(DataServiceTypeLocationHistory).size());

        this.lastLogTimes = new HashMap<Integer, Long>();
        this.lastLogTimes.put(DataServiceTypeBeacon, new Long(0));
        this.lastLogTimes.put(DataServiceTypeLocationHistory, new Long(0));

        this.commonFields = new HashMap<String, Object>();

        HashMap<String, Object> deviceInfo = new HashMap<String, Object>();

        deviceInfo.put("platform", "Android");
        deviceInfo.put("os_name", "Android");
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("os_version", Build.VERSION.RELEASE);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // These values come from the SIM and the network, so they may be empty on devices without
        // a SIM.
        deviceInfo.put("carrier_country", tm.getSimCountryIso());
        deviceInfo.put("carrier_name", tm.getSimOperatorName());
        deviceInfo.put("country_code",  tm.getNetworkCountryIso());
        deviceInfo.put("oem_name", Build.MANUFACTURER);
        if (Locale.getDefault() != null) {
            deviceInfo.put("locale", Locale.getDefault().toString());
        }

        this.commonFields.put("device_info", deviceInfo);

        this.appPackageName = context.getApplicationContext().getPackageName();
        this.commonFields.put("sbn_application", this.appPackageName);

        SharedPreferences preference = context.getSharedPreferences("analytics", context.MODE_PRIVATE);
        // The device id is generated once and kept in the private "analytics" preferences, so it
        // survives restarts; commit writes it synchronously.
        if (preference.contains("sbn_device_id"))
            this.deviceId = preference.getString("sbn_device_id", "");
        else {
            this.deviceId = UUID.randomUUID().toString();
            preference.edit().putString("sbn_device_id", this.deviceId).commit();
        }
        this.commonFields.put("sbn_device_id", this.deviceId);

        HashMap<String, String> appInfo = new HashMap<String, String>();
        String version = null;
        long longVersionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(this.appPackageName, 0);
            version = pInfo.versionName;
            longVersionCode = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        appInfo.put("app_id",  this.appPackageName);
        appInfo.put("app_version",  version);
        appInfo.put("app_build",  longVersionCode + "");

        this.commonFields.put("app_info", appInfo);


        // CEIPEnable and the subscription key come from the raw syvolor_configuration resource.
        // Any failure is swallowed, which leaves CEIP off. subscriptionKey stays null when
        // apiSecurity is absent and becomes "" when only the key is absent.
        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.syvolor_configuration);

            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String json = new String(buffer, "UTF-8");
            JSONObject obj = new JSONObject(json);
            if(obj.has("CEIPEnable")){
                this.ceipEnabled = obj.getBoolean("CEIPEnable");
            }
            if(obj.has("apiSecurity")){
                JSONObject apiSecurity = obj.getJSONObject("apiSecurity");
                if(apiSecurity.has("subscriptionKey")){
                    this.subscriptionKey = apiSecurity.getString("subscriptionKey");
                } else{
                    this.subscriptionKey = "";
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Lazy singleton: only the first caller's context is kept, and later contexts are ignored.
     */
    public static DataService getSharedInstance(Context context) {
        if (DataService.sharedInstance == null) {
            DataService.sharedInstance = new DataService(context);
        }

        return DataService.sharedInstance;
    }

    public void addSample(Map<String, Object> sample, int type) {
        // When CEIP is off, only beacon samples are recorded.
        if (! this.ceipEnabled && type != DataServiceTypeBeacon) {
            return;
        }

        Map<String, Object> config = this.logConfigs.get(type);
        // Elapsed seconds since the last completed cycle. For example, a beacon cycle that closed
        // 3 s ago is below the 5 s interval, so the sample is dropped.
        long intervalFromLastLog = (System.currentTimeMillis() / 1000) - this.lastLogTimes.get(type).longValue();
        if (intervalFromLastLog < (int)config.get("TrackingBetweenLogCycleIntervalKey")) {
            return;
        }

        Map cache = this.logCaches.get(type);
        HashMap<String, Object> data = new HashMap();
        // The merge order sets precedence: the caller's sample is added last and overrides the
        // shared and reference fields if keys collide.
        data.putAll(commonFields);
        data.putAll(getAnalyticsRef());
        data.put("event_name", config.get("TrackingLogCacheNameKey"));
        data.put("app_status", AnalyticsManager.isAppActive() ? "active" : "background");
        data.put("message_id", UUID.randomUUID().toString());
        long timeStampForDevice = System.currentTimeMillis();
        long timeStampForNTP = AnalyticsManager.getNTPTimestampInMilliseconds();
        data.put("ntp_timestamp_source", AnalyticsManager.getNTPServer());
        // Offsets are in seconds: a device clock at 1000500 ms and an NTP time of 1000000 ms give
        // an offset of 0.5.
        data.put("ntp_timestamp_offset",  (double) (timeStampForDevice - timeStampForNTP) / 1000);
        data.put("ntp_timestamp",  (double)timeStampForNTP / 1000);
        data.put("device_timestamp",  (double)timeStampForDevice / 1000);
        data.putAll(sample);
        // The key is the size before insertion, so the samples are stored as "0", "1", …, matching
        // what loadCaches expects on restart.
        this.writeCache(data, "" + cache.size(), type);

        // A cycle closes each time the cache size reaches a multiple of the per-cycle sample
        // count. Beacon example: at sizes 5, 10, … 30 the count rises to 6, which uploads all 30
        // samples and clears the cache. Closing a cycle also restarts the interval timer.
        if (cache.size() > 0 && (cache.size() % (int)config.get("TrackingMaxSamplesPerLogCycleKey")) == 0 ) {
            int count = this.cycleCounts.get(type) + 1;
            this.lastLogTimes.put(type, System.currentTimeMillis() / 1000);
            if (count >= (int)config.get("TrackingMaxLogCyclePerEventKey")) {
                this.uploadSamples(cache.values());
                this.clearCache(type);

                count = 0;
            }

            this.cycleCounts.put(type, count);
        }
    }

    /**
     * Cached result of the provider lookup; once the hash is non-null, getAnalyticsRef stops
     * querying providers.
     */
    private String analyticsRefIdHash;
    private String analyticsRefIdSource;

    /**
     * Returns the hashed client id and its source name under fixed keys. The lookup is repeated on
     * each call until a non-null hash is found, and any exception yields empty strings.
     */
    public HashMap<String, String> getAnalyticsRef() {
        HashMap<String, String> map = new HashMap();
        if(analyticsRefIdHash != null){
            map.put("analytics-ref-id-hash", analyticsRefIdHash);
            map.put("sbn_apim_analytics_ref_id_source", analyticsRefIdSource);

        } else {
            try {
                if ((AnalyticsProvider.defaultAnalyticsProvider() instanceof AnalyticsMultipleProvider)) {
                    boolean hasPinpoint = false;
                    // Precedence among multiple providers: an App Center provider wins and ends
                    // the loop, a Pinpoint provider overrides earlier ones, and other providers
                    // count only before any Pinpoint. For example, [other, Pinpoint, AppCenter]
                    // gives AppCenter, and [Pinpoint, other] gives Pinpoint.
                    for(AnalyticsProvider provider : ((AnalyticsMultipleProvider) AnalyticsProvider.defaultAnalyticsProvider()).getProviders()) {
                        if (provider instanceof AppCenterProvider) {
                            this.analyticsRefIdHash = provider.getClientId() == null ? null : Hash.SHA256(provider.getClientId());
                            this.analyticsRefIdSource = provider.getClientIdName() == null ? null : provider.getClientIdName();

                            break;
                            // Using App Center
                        } else if (provider instanceof AWSPinpointProvider) {
                            this.analyticsRefIdHash = provider.getClientId() == null ? null : Hash.SHA256(provider.getClientId());
                            this.analyticsRefIdSource = provider.getClientIdName() == null ? null : provider.getClientIdName();
                            hasPinpoint = true;
                        } else if (hasPinpoint == false) {
                            // Using other platform except Pinpoint and App Center
                            this.analyticsRefIdHash = provider.getClientId() == null ? null : Hash.SHA256(provider.getClientId());
                            this.analyticsRefIdSource = provider.getClientIdName() == null ? null : provider.getClientIdName();
                        }
                    }
                } else {
                    // Using a single AnalyticsProvider
                    this.analyticsRefIdHash = AnalyticsProvider.defaultAnalyticsProvider().getClientId() == null ? null : Hash.SHA256(AnalyticsProvider.defaultAnalyticsProvider().getClientId());
                    this.analyticsRefIdSource = AnalyticsProvider.defaultAnalyticsProvider().getClientIdName() == null ? null : AnalyticsProvider.defaultAnalyticsProvider().getClientIdName();
                }
                // Null values become "" here. The cached branch above puts analyticsRefIdSource as
                // it is, even when it is null.
                map.put("analytics-ref-id-hash", this.analyticsRefIdHash == null ? "" : this.analyticsRefIdHash);
                map.put("sbn_apim_analytics_ref_id_source", this.analyticsRefIdSource == null ? "" : this.analyticsRefIdSource);
            } catch (Exception e) {
                map.put("analytics-ref-id-hash", "");
                map.put("sbn_apim_analytics_ref_id_source", "");
            }
        }
        return map;
    }

    /**
     * Reflects the CEIPEnable value read in the constructor; it is false if the key is absent or
     * the resource could not be read.
     */
    public boolean isCEIPEnable() {
        return this.ceipEnabled;
    }

    /**
     * Only logs a warning; ceipEnabled is left as it was.
     */
    public void setCEIPEnable(boolean enable) {
        Log.w(DataService.class.getCanonicalName(), "setCEIPEnable is only for internal debug usage");
    }

    /**
     * The config changes take effect on the next addSample. type must be one of the two constants,
     * because no other type has a config map.
     */
    public void setTrackingBetweenLogCycleInterval(int time, int type) {
        this.logConfigs.get(type).put("TrackingBetweenLogCycleIntervalKey", time);
    }

    public void setTrackingMaxLogCyclePerEvent(int maxSize, int type) {
        this.logConfigs.get(type).put("TrackingMaxLogCyclePerEventKey", maxSize);
    }

    public void setTrackingMaxSamplesPerLogCycle(int time, int type) {
        this.logConfigs.get(type).put("TrackingMaxSamplesPerLogCycleKey", time);
    }
}
