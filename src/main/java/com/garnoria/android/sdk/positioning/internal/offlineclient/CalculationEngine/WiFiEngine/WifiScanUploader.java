/*
 * Sends each Wi-Fi scan to a floor inference service and passes the returned floor to
 * LbsClient.setFloor, with throttling and hysteresis. initiate fills the API key, the device uid
 * and the slow post rate. onScanResult then builds a JSON body and hands it to PostDataTask, but
 * only when no request is pending and enough time has passed since the last floor answer. The task
 * posts on a background thread, then parses the floor in onPostExecute and updates postMode,
 * postTimeGrace and areaHistory, which onScanResult also reads and writes. The uploading flag is
 * cleared on every response outcome and on cancel.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.WiFiEngine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import com.garnoria.android.sdk.positioning.internal.env.Configs;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.PDR.PressureSensorEngine;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLogger;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLoggerJNI;
import com.garnoria.android.sdk.positioning.internal.offlineclient.model.ApSignal;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Logger;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Settings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lbsclient.LbsClient;

public class WifiScanUploader implements WifiScanner.ScanCallback {

    private String apiKey;

    private String userId = "tester1";
    /**
     * Built once per instance from the prod base URL that Configs returns.
     */
    private String fisoneUrl = Configs.url("Prod".toLowerCase()) + "fisone/inference";
    /**
     * Read once when the uploader is constructed, so later changes to currentSiteId are not sent.
     */
    private String siteId = Settings.Site.currentSiteId;

    /**
     * Minimum gap between posts in settled mode (postMode 1). initiate resets it to 30 s and
     * lowers it to 5 s for BLE venues.
     */
    public int postRateSlowInMs=30*1000;
    /**
     * Gap used while postMode is -1 or 0, so suspected floor changes are checked every 5 s.
     */
    public int postRateFastInMs=5*1000;
    /**
     * Wall-clock deadline until which postMode 0 (fast checking) is kept. It is set to now plus
     * gracePeriod whenever a floor change is suspected.
     */
    public long postTimeGrace=0L;

    public long gracePeriod=30*1000;

    /**
     * Holds -1 until the first floor answer, 0 while verifying a floor change, and 1 once settled.
     * Only values above 0 choose the slow rate.
     */
    public int postMode=-1;

    /**
     * Time of the last response that carried a floorId. Throttling counts from here, so after
     * failed requests the next scan posts at once.
     */
    public long lastFisoneFloor_ts=0L;


    /**
     * Last floor returned by the service, empty until the first answer.
     */
    private String floorId="";
    /**
     * Floors seen while in postMode 0. hasRepeatedArea compares its last two entries, and it is
     * cleared when mode 1 is reached.
     */
    private ArrayList<String> areaHistory = new ArrayList<>();
    private double floorProb=-1;
    private float floorScore =-1;
    private float floorWeight =-1;

    private boolean setNativeFloor(String areaId, double areaProb, double areaScore, Object obj) {
        return LbsClient.setFloor(areaId);
    }

    /**
     * True from the moment a task is started until its result or cancellation is handled. Scans
     * that arrive meanwhile are dropped.
     */
    private boolean uploading=false;

    private boolean hasBarometer=false;
    private boolean pending=false;
    private int retryCount=0;

    public WifiScanUploader() {
    }

    /**
     * Supplies the key header, the uid and the slow rate that later uploads use, and starts
     * postTimeGrace at the current time.
     */
    public void initiate(Context ctx) {
        postTimeGrace=System.currentTimeMillis();

        postRateSlowInMs=30*1000;


        // Any entry of the classifier's dictValue map whose value is "ble" drops the slow rate to
        // 5 s, so settled mode posts as often as fast mode.
        if (!Settings.Site.venue_floor_classifier_config.isEmpty()) {

            Object dictionaryValue = Settings.Site.venue_floor_classifier_config.get("dictValue");
            if (dictionaryValue instanceof Map) {
                Map<?, ?> dict = (Map<?, ?>) dictionaryValue;
                for (Map.Entry<?, ?> cur :
                        dict.entrySet()) {
                    if ("ble".equals(cur.getValue())) {
                        postRateSlowInMs = 5 * 1000;
                    }
                }
            }

        }

        SharedPreferences pref = ctx.getApplicationContext().getSharedPreferences("com.garnoria.android.sdk.positioning", Context.MODE_PRIVATE);
        // The key is looked up in stored preferences via the application context, then in manifest
        // meta-data, then in the same preferences via ctx. A NameNotFoundException leaves it null.
        this.apiKey = pref.getString("com.garnoria.sdk.apiKey",null);
        if (apiKey == null) {
            try {
                ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                Bundle b = info.metaData;
                if (b != null) {
                    this.apiKey = b.getString("com.garnoria.sdk.apiKey");
                }

                if (this.apiKey == null) {
                    SharedPreferences prefs = ctx.getSharedPreferences("com.garnoria.android.sdk.positioning", Context.MODE_PRIVATE);
                    this.apiKey = prefs.getString("com.garnoria.sdk.apiKey", null);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        Logger.d("WifiScanUploader", "initiate: api key " + (this.apiKey == null ? "missing" : "present"));


        // ANDROID_ID replaces the default uid and also prefixes the scan record sent in each
        // request.
        userId = android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        if (PressureSensorEngine.hasBarometerSensor(ctx)) {
            hasBarometer = true;
        } else {
            hasBarometer = false;
        }
    }

    @Override
    public void onScanResult(List<ApSignal> scanResult) {
        Logger.d("WifiScanUploader", "onScanResult: " + scanResult.size());
        JSONObject obj = new JSONObject();
        ArrayList<String> wifiArray= new ArrayList<>();

        try {
            // While a request is pending the whole scan is dropped, including the floor-change
            // check below.
            if (!uploading) {
                for (ApSignal cur:scanResult
                ) {
                    // Each AP becomes its uppercased pair string, in the order of scanResult.
                    wifiArray.add(cur.toPairString().toUpperCase());
                }

                Logger.d("WifiScanUploader", "onScanResult: " + wifiArray);


                obj.put("scanTs", System.currentTimeMillis());
                JSONArray wifi = new JSONArray();
                // Builds one tab-separated record: the uid directly followed by a timestamp, then
                // each AP pair. For example, uid abc, time 1000 and pairs P and Q give
                // "abc1000\tP\tQ".
                wifi.put(userId + System.currentTimeMillis() + "\t" + String.join("\t",wifiArray));
                obj.put("wifi", wifi);
                obj.put("uid", userId);
                obj.put("site", siteId);

                // The engine's current area differs from the last service floor, so the old floor
                // is recorded and fast checking restarts for another gracePeriod.
                if (!Objects.equals(Settings.lastAreaId, floorId)){
                    areaHistory.add(floorId);
                    postMode=0;
                    postTimeGrace=System.currentTimeMillis() + gracePeriod;

                }

                int postTimeGap;
                // For example, postMode 1 with default rates waits 30000 ms between posts, while
                // postMode -1 or 0 waits 5000 ms.
                if (postMode > 0)
                    postTimeGap = postRateSlowInMs;
                else
                    postTimeGap = postRateFastInMs;

                Logger.d("WifiScanUploader", "onScanResult: postTimeGap "+postTimeGap);


                // For example, with the last floor answer at t=100000 in fast mode, a scan at
                // t=104000 is skipped and one at t=105001 is posted.
                if ((System.currentTimeMillis() - lastFisoneFloor_ts)>postTimeGap) {
                    uploading = true;
                    new WifiScanUploader.PostDataTask().execute(new Pair<>(fisoneUrl, obj));


                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Inner class, so it reads apiKey and updates the uploader's mode fields directly. The private
     * constructor means only WifiScanUploader can create it.
     */
    public class PostDataTask extends AsyncTask<Pair<String, JSONObject>, Void, String> {

        private PostDataTask() {
        }

        @Override
        public String doInBackground(Pair<String, JSONObject>... inputs) {
            try {
                String url = inputs[0].first;
                JSONObject obj = inputs[0].second;
                Logger.d("WifiScanUploader", "onScanResult bg: "+obj.toString());
                URL object = new URL(url);
                HttpURLConnection con = (HttpURLConnection) object.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                con.setRequestProperty("Accept", "application/json");
                con.setRequestProperty("Accept-Charset", "UTF-8");
                // Sends the key found by initiate as the x-api-key header.
                con.setRequestProperty("x-api-key", apiKey);
                con.setDoOutput(true);
                con.setDoInput(true);
                DataOutputStream out = new DataOutputStream(con.getOutputStream());
                out.writeBytes(obj.toString());
                out.flush();
                out.close();
                // getResponseCode blocks this background thread until the server replies.
                final int responseCode = con.getResponseCode();

                Logger.d("WifiScanUploader", "doInBackground: responsecode"+responseCode);

                // Only HTTP 200 yields a body. Any other status, or an exception, returns null
                // after a trace-log entry, and onPostExecute treats that as an empty response.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line;
                    StringBuffer sbuff = new StringBuffer();
                    while ((line = br.readLine()) != null) {
                        // Lines are appended without separators, so the returned string has no
                        // line breaks.
                        sbuff.append(line);
                    }
                    br.close();
                    Logger.d("WifiScanUploader", "doInBackground: "+ sbuff);
                    return sbuff.toString();
                } else {
                    TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.FISONE_FLOOR_ERROR, "HttpURLConnection not OK");
                    return null;
                }
            } catch (Exception e) {
                TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.FISONE_FLOOR_ERROR, "send fisone request failed");
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(String response) {
            Logger.d("WifiScanUploader", "onPostExecute: "+response);
            try {
                if (response != null) {
                    uploading = false;
                    JSONObject responseBody = new JSONObject(response);
                    Logger.d("WifiScanUploader", "onPostExecute: response body " + responseBody);
                    // A response without a data object throws JSONException, which is handled at
                    // the bottom.
                    JSONObject data = responseBody.getJSONObject("data");
                    Logger.d("WifiScanUploader", "onPostExecute: response data " + data);
                    if (data.has("floorId")) {
                        floorId = data.getString("floorId");
                        TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.FISONE_FLOOR_BY_WIFI,floorId);

                        // floorProb is required once floorId is present. If it is missing,
                        // JSONException is thrown after floorId was already stored and before the
                        // timestamp and mode are updated.
                        floorProb = data.getDouble("floorProb");
                        lastFisoneFloor_ts = System.currentTimeMillis();

                        // Hysteresis based postmode update
                        boolean shouldRequestFloorChange = true;
                        // On the first answer ever, fast mode starts with a fresh grace deadline
                        // and the floor is accepted immediately.
                        if (postMode == -1) {
                            postMode = 0;
                            postTimeGrace = System.currentTimeMillis() + gracePeriod;
                        }
                        else if (postMode == 0) {
                            // In fast mode a floor is passed on only when the same value arrives
                            // twice in a row. For example, history [B] plus answer B gives [B, B]
                            // and sets B, while answer C gives [B, C] and sets nothing.
                            areaHistory.add(floorId);
                            shouldRequestFloorChange = hasRepeatedArea();

                            // Once the grace deadline passes, the mode settles to 1 and the
                            // history restarts. The repeat check has already run, so this answer
                            // can still set the floor.
                            if (System.currentTimeMillis() > postTimeGrace) {
                                postMode = 1;
                                areaHistory.clear();
                            }
                        }
                        else {
                            // In settled mode answers never set the floor. An answer that differs
                            // from the engine's current area only restarts fast checking, and
                            // later answers must confirm it.
                            if (postMode == 1 && !Objects.equals(Settings.lastAreaId, floorId)) {
                                areaHistory.add(floorId);
                                postMode = 0;
                                postTimeGrace = System.currentTimeMillis() + gracePeriod;
                            }
                            shouldRequestFloorChange = false;
                        }

                        if (shouldRequestFloorChange) {

                            // set floor id with confidence to engine
                            // floorScore is never assigned in this class, so -1 is always passed.
                            setNativeFloor(floorId, floorProb, floorScore, this);
                        }


                    } else {
                        TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.FISONE_FLOOR_ERROR, "no floor in json response");
                    }
                } else {
                    uploading = false;
                    TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.FISONE_FLOOR_ERROR, "empty response");
                }
            } catch (JSONException e) {
                uploading = false;
                // Only the first three stack frames are logged.
                TraceLoggerJNI.getInstance().addLog(TraceLogger.Source.FISONE_FLOOR_ERROR, "JSONException " + Arrays.stream(e.getStackTrace()).limit(3).map(StackTraceElement::toString).collect(Collectors.joining("\n")));
            }
        }

        @Override
        public void onCancelled() {
            // Clearing the flag lets later scans post again after a cancelled task.
            uploading = false;
            super.onCancelled();
        }
    }

    /**
     * True only when the last two recorded floors are equal; with fewer than two entries it
     * returns false. For example, [A, B, B] gives true and [B] gives false.
     */
    private boolean hasRepeatedArea() {
        if (areaHistory.size() < 2) {
            return false;
        }
        return areaHistory.get(areaHistory.size() - 1).equals(areaHistory.get(areaHistory.size() - 2));
    }

}
