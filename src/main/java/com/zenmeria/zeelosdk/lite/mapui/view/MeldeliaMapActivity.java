/*
 * Shows a full-screen WebView map page and feeds it the device position. Creation and each new
 * intent with a POI build the page URL from the configured map link, API key, language, debug
 * flag, optional POI and a stored preview id. Location events from EventBus are matched to a floor
 * map, converted to image pixels with GeoConversion, and combined with the latest GPS fix into a
 * rnLocationInit script posted to the WebView once pageFinished is set. The web client closes the
 * activity on a close link, and the chrome client turns JS dialogs into native ones and grants
 * permissions only to the map's own origin.
 */
package com.zenmeria.zeelosdk.lite.mapui.view;

import helper.MapDataHelper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.motion.MotionManager;

import runnables.ActionRunnable;

import storage.LocationStorage;

import com.zenmeria.zeelosdk.lite.location.event.DirectionEvent;
import com.zenmeria.zeelosdk.lite.location.model.GPSLocation;
import com.zenmeria.zeelosdk.lite.location.model.Location;
import com.zenmeria.zeelosdk.lite.mapui.Configure;
import com.zenmeria.zeelosdk.lite.mapui.R;
import com.zenmeria.zeelosdk.lite.mapui.MeldeliaMapSDK;
import com.zenmeria.zeelosdk.lite.mapui.event.ClosedMapEvent;
import com.zenmeria.zeelosdk.lite.mapui.event.FocusPoiEvent;
import com.zenmeria.zeelosdk.lite.mapui.model.Maps;
import com.zenmeria.zeelosdk.lite.mapui.model.Response;
import com.zenmeria.zeelosdk.lite.mapui.utils.GeoConversion;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MeldeliaMapActivity extends Activity {
    /**
     * Read by MotionManager with each heading; no value of its own.
     */
    public static final int DEFAULT = 0;

    /**
     * Read once at construction; it is the base of every page URL and also the reference for the
     * permission origin check, so it must stay a parseable URL without its own query string,
     * because "?apiKey=" is appended directly to it.
     */
    public final String webMapLink = Configure.getWebMapLink();
    public WebView webView;
    /**
     * Set true by MapWebViewClient.onPageFinished and reset to false in onNewIntent before a
     * reload; while false, location updates are dropped and the back key gets default handling.
     */
    public boolean pageFinished = false;
    public boolean debugMode = false;

    /**
     * Starts as a fresh GPSLocation and is replaced whole by each GPS event, so each location
     * payload carries the most recent GPS fix, or the default instance's values if none has
     * arrived yet.
     */
    public GPSLocation gpsLocation = new GPSLocation();

    @SuppressWarnings("deprecation")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Lays the content out under the status and navigation bars and hides navigation; with
        // IMMERSIVE the bars stay hidden until the user swipes them in.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meldelia_web_map);

        EventBus.getDefault().register(this);

        // MotionManager is a shared singleton created lazily with the first activity; its listener
        // is replaced on every create so headings go to the newest activity.
        if (MotionManager.instance == null) {
            MotionManager.instance = new MotionManager(this);
        }
        MotionManager.instance.listener = new OrientationListener(this);

        // get poi info from intent
        final int poi = getIntent().getIntExtra("POI", -1);
        // A missing or empty language extra falls back to "en".
        String lang = getIntent().getStringExtra("Language");
        if (lang == null || lang.isEmpty()) {
            lang = "en";
        }

        // Kept in a field so the same flag is written into the URL here and again on a new intent.
        debugMode = getIntent().getBooleanExtra("isDebug", false);

        // find web view
        webView = findViewById(R.id.web_view);

        WebSettings webSettings = webView.getSettings();

        // Zoom setup
        webSettings.setSupportZoom(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBuiltInZoomControls(true);

        // Enable javascript
        webSettings.setJavaScriptEnabled(true);

        // Enable WideViewPort
        webSettings.setUseWideViewPort(true);

        // Setup Overview Mode
        webSettings.setLoadWithOverviewMode(true);

        // The map page relies on DOM storage and the WebView database being enabled, set here and
        // below, before the first load.
        webSettings.setDomStorageEnabled(true);

        webSettings.setBlockNetworkImage(false);

        // file and content access
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);


        // database and cache
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // allow media playback without a user gesture
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.setWebViewClient(new MapWebViewClient());
        webView.setWebChromeClient(new MapChromeClient());

        // For example link L, key K, language "de", debug false, POI 12 and preview id P, this
        // builds L?apiKey=K&lang=de&debug=false&poiId=12&previewId=P.
        StringBuffer url = new StringBuffer(webMapLink);
        url.append("?apiKey=");
        url.append(Configure.getApiKey());
        url.append("&lang=");
        url.append(lang);
        url.append("&debug=");
        url.append(debugMode);

        // add poi info
        if (poi > 0) {
            url.append("&poiId=");
            url.append(poi);
        }

        // add preview id info
        final SharedPreferences sharedPref = getSharedPreferences("MeldeliaLiteSDK", Context.MODE_PRIVATE);
        final String previewId = sharedPref.getString("MELDELIA_PREVIEW_ID", null);
        // A whitespace-only preview id is skipped, but a non-blank one is appended untrimmed.
        if (previewId != null && !previewId.trim().isEmpty()) {
            url.append("&previewId=");
            url.append(previewId);
        }

        // JS interface setup
        webView.addJavascriptInterface(new JsBridge(), "MeldeliaSDK");

        // loading in web view
        webView.loadUrl(url.toString());
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // Balances the register in onCreate; without it EventBus would keep this destroyed
        // activity and keep delivering events to it.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Once the page has loaded, the back key is consumed and the activity stays open; before
        // that the default handling applies.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (pageFinished) {

                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Subscribe
    public void onEventGPSUpdateLocation(final GPSLocation location) {
        // Only stored here; it is read when the next indoor location is sent.
        this.gpsLocation = location;
    }

    @Subscribe
    public void onEventUpdateDirection(final DirectionEvent e) {
    }

    @Subscribe
    public void onEventUpdateLocation(final Location location) {
        final SharedPreferences preferences = LocationStorage.preferences;

        int mapId = 0;
        double x = 0;
        double y = 0;

        Maps map = null;
        // find the map of the current floor
        if (location != null) {
            // The helper is a lazily created singleton; its context is pointed at this activity on
            // every update before the map list is read.
            if (MapDataHelper.instance == null) {
                MapDataHelper.instance = new MapDataHelper(7);
            }
            final MapDataHelper mapHelper = MapDataHelper.instance;
            mapHelper.context = this;
            final Response responseData = mapHelper.getResponseData();
            if (responseData != null) {
                for (Maps mapData : responseData.getMaps()) {
                    final double mId = mapData.getId();
                    final int level = location.getFloorLevel();
                    // map id of the floor level, 0 if the level is unknown
                    int levelMapId = 0;
                    // Each floorMaps entry is read as {mapId, level}; for floor level 2 and an
                    // entry {15, 2}, levelMapId becomes 15 and the map whose id is 15 is chosen.
                    // The first matching entry wins.
                    for (Integer[] floorMap : LocationStorage.floorMaps) {
                        if (floorMap[1].intValue() == level) {
                            levelMapId = floorMap[0];
                            break;
                        }
                    }
                    // The map id is a double compared with an int, so 15.0 matches 15; if no entry
                    // has the level, only a map with id 0 can match.
                    if (mId == levelMapId) {
                        map = mapData;
                        break;
                    }
                }
            }
        }

        // With no matching map, mapId, x and y are all sent as 0.
        if (map != null) {

            Pair<Double, Double> point;

            final double latitude = location.getLatitude();
            final double longitude = location.getLongitude();
            // Both bounds corners are needed, given as northeast then southwest, and the first
            // image's size defines the pixel space; without bounds the point falls back to (0, 0)
            // while mapId still names the found map.
            if (map.getNorthEast() != null && map.getSouthWest() != null) {
                point =
                        GeoConversion.nativeConvertLatLngToPoint(latitude, longitude, new double[][]{
                                        new double[]{map.getNorthEast().getLatitude(),
                                                map.getNorthEast().getLongitude()},
                                        new double[]{map.getSouthWest().getLatitude(),
                                                map.getSouthWest().getLongitude()}},
                                map.getImages().get(0).getWidth(),
                                map.getImages().get(0).getHeight(),
                                map.getGeoRotation());
            } else {
                point = new Pair<>(0.0, 0.0);
            }
            x = point.first;
            y = point.second;
            mapId = (int) map.getId();
        }

        final char quoteChar = '"';

        // log the location
        if (location != null) {
            Log.i("MeldeliaMapActivity", "updateLocation: " + location.toString());
        } else {
            Log.i("MeldeliaMapActivity", "updateLocation: null");
        }

        // skip a null location, and any until the page has finished loading
        if (location == null || isDestroyed() || webView == null || !pageFinished) {
            return;
        }

        // Builds a javascript: URL passing one single-quoted JSON text, for example
        // rnLocationInit('{"mapId":15, "x":123, "y":48, "lat":...}'); keys are double-quoted and
        // numbers use Java's default text form.
        final StringBuffer jsBuffer = new StringBuffer("javascript:rnLocationInit(");
        jsBuffer.append('\'');
        jsBuffer.append('{');

        jsBuffer.append(quoteChar);
        jsBuffer.append("mapId");
        jsBuffer.append(quoteChar);
        jsBuffer.append(':');
        jsBuffer.append(mapId);

        jsBuffer.append(", ");
        jsBuffer.append(quoteChar);
        jsBuffer.append("x");
        jsBuffer.append(quoteChar);
        jsBuffer.append(':');
        // The pixel coordinates are truncated toward zero by the int cast, so 123.9 becomes 123
        // and -0.5 becomes 0.
        jsBuffer.append((int) x);

        jsBuffer.append(", ");
        jsBuffer.append(quoteChar);
        jsBuffer.append("y");
        jsBuffer.append(quoteChar);
        jsBuffer.append(':');
        jsBuffer.append((int) y);

        // location
        jsBuffer.append(", ");
        jsBuffer.append(quoteChar);
        jsBuffer.append("lat");
        jsBuffer.append(quoteChar);
        jsBuffer.append(':');
        jsBuffer.append(location.getLatitude());

        jsBuffer.append(", ");
        jsBuffer.append(quoteChar);
        jsBuffer.append("lng");
        jsBuffer.append(quoteChar);
        jsBuffer.append(':');
        jsBuffer.append(location.getLongitude());

        jsBuffer.append(", ");
        jsBuffer.append(quoteChar);
        jsBuffer.append("direction");
        jsBuffer.append(quoteChar);
        jsBuffer.append(':');
        jsBuffer.append(0.0);

        jsBuffer.append(", ");
        jsBuffer.append(quoteChar);
        jsBuffer.append("isOutDoor");
        jsBuffer.append(quoteChar);
        jsBuffer.append(':');
        // Outdoor state is sent as the quoted string "true" or "false", not as a JSON boolean.
        if (location.isOutDoor()) {
            jsBuffer.append(quoteChar);
            jsBuffer.append("true");
            jsBuffer.append(quoteChar);
        } else {
            jsBuffer.append(quoteChar);
            jsBuffer.append("false");
            jsBuffer.append(quoteChar);
        }

        jsBuffer.append(", ");
        jsBuffer.append(quoteChar);
        jsBuffer.append("certainty");
        jsBuffer.append(quoteChar);
        jsBuffer.append(':');
        jsBuffer.append(location.getCertainty());

        jsBuffer.append(", ");
        jsBuffer.append(quoteChar);
        jsBuffer.append("horizontalAccuracy");
        jsBuffer.append(quoteChar);
        jsBuffer.append(':');
        jsBuffer.append(location.getHorizontalAccuracy());

        jsBuffer.append(", ");
        jsBuffer.append(quoteChar);
        jsBuffer.append("direction");
        jsBuffer.append(quoteChar);
        jsBuffer.append(':');
        jsBuffer.append(location.getDirection());

        // add gps info
        jsBuffer.append(", ");
        // The GPS fields come from the last GPSLocation event, independent of the indoor location
        // just received.
        jsBuffer.append(quoteChar);
        jsBuffer.append("gps_latitude");
        jsBuffer.append(quoteChar);
        jsBuffer.append(':');
        jsBuffer.append(gpsLocation.getLatitude());

        jsBuffer.append(", ");
        jsBuffer.append(quoteChar);
        jsBuffer.append("gps_longitude");
        jsBuffer.append(quoteChar);
        jsBuffer.append(':');
        jsBuffer.append(gpsLocation.getLongitude());

        jsBuffer.append(", ");
        jsBuffer.append(quoteChar);
        jsBuffer.append("gps_horizontalAccuracy");
        jsBuffer.append(quoteChar);
        jsBuffer.append(':');
        jsBuffer.append(gpsLocation.getHorizontalAccuracy());

        jsBuffer.append(", ");
        jsBuffer.append(quoteChar);
        jsBuffer.append("gps_direction");
        jsBuffer.append(quoteChar);
        jsBuffer.append(':');
        jsBuffer.append(gpsLocation.getDirection());

        jsBuffer.append(", ");
        jsBuffer.append(quoteChar);
        jsBuffer.append("gps_directionAccuracy");
        jsBuffer.append(quoteChar);
        jsBuffer.append(':');
        jsBuffer.append(gpsLocation.getDirectionAccuracy());

        jsBuffer.append('}');
        jsBuffer.append('\'');
        jsBuffer.append(')');

        // run the script on the web view
        webView.post(new ActionRunnable(19, this, jsBuffer, false));
    }

    @Subscribe
    public void onEventClosedMap(final ClosedMapEvent eventClosedMap) {
        // A ClosedMapEvent from anywhere in the app ends this activity; unregistering then happens
        // in onDestroy.
        this.finish();
    }

    @Subscribe
    public void onEventFocusPoi(final FocusPoiEvent focusPoiEvent) {

    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // get poi info from intent
        final int poi = intent.getIntExtra("POI", -1);

        // An intent without a positive POI leaves the current page as it is and does not change
        // debugMode.
        if (poi > 0) {
            StringBuffer url = new StringBuffer(webMapLink);
            url.append("?apiKey=");
            url.append(Configure.getApiKey());

            String lang = intent.getStringExtra("Language");
            url.append("&lang=");
            // The same "en" fallback as onCreate, here inline.
            url.append(lang == null || lang.isEmpty() ? "en" : lang);
            debugMode = intent.getBooleanExtra("isDebug", false);
            url.append("&debug=");
            url.append(debugMode);

            // add poi info
            url.append("&poiId=");
            url.append(poi);

            // The preview id here comes from MeldeliaMapSDK.getPreViewId rather than from the
            // shared preferences read in onCreate.
            final String previewId = MeldeliaMapSDK.getPreViewId(this);
            if (previewId != null && !previewId.trim().isEmpty()) {
                url.append("&previewId=");
                url.append(previewId);
            }

            // loading in web view; locations wait until the new page has finished loading
            pageFinished = false;
            webView.loadUrl(url.toString());
        }
    }

    /**
     * Both shouldOverrideUrlLoading overloads apply the same rules: the String form is used by
     * older WebView versions and the WebResourceRequest form by newer ones.
     */
    public final class MapWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The close link matches anywhere in the URL; the SDK is told the map closed before
            // the activity finishes, and returning true stops the WebView from loading the link.
            if (url.contains("zeelolitesdk://clickAction?action=closeBrowser")) {
                MeldeliaMapSDK.closeMap();
                MeldeliaMapActivity.this.finish();
                return true;
            } else {
                // Returning true for these attribution and feedback links cancels the navigation,
                // so tapping them opens nothing; any other URL returns false and loads inside the
                // WebView.
                if (url.startsWith("https://www.mapbox.com/") || url.startsWith(
                        "https://apps.mapbox.com/feedback/") || url.startsWith(
                        "https://www.openstreetmap.org/about/")) {
                    return true;
                }
            }

            return false;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            if (request.getUrl().toString().contains("zeelolitesdk://clickAction?action=closeBrowser")) {
                MeldeliaMapSDK.closeMap();
                MeldeliaMapActivity.this.finish();
                return true;
            } else {
                if (request.getUrl().toString().startsWith("https://www.mapbox.com/")
                        || request.getUrl()
                        .toString()
                        .startsWith("https://apps.mapbox.com/feedback/")
                        || request.getUrl()
                        .toString()
                        .startsWith("https://www.openstreetmap.org/about/")) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Fires when a page finishes loading, enabling location pushes into it.
            pageFinished = true;
        }

    }

    public final class MapChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true marks each console message handled, so page console output is not
            // logged by the WebView.
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MeldeliaMapActivity.this);
            alertBuilder.setMessage(message);
            AlertOkListener okListener = new AlertOkListener(result);
            alertBuilder.setPositiveButton("OK", okListener);
            // Not cancelable, so the dialog can only close through OK, which always resolves the
            // JsResult and lets the waiting script continue.
            alertBuilder.setCancelable(false);
            alertBuilder.create().show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MeldeliaMapActivity.this);
            alertBuilder.setMessage(message);
            // OK resolves the script's confirm() to true via confirm(), Cancel to false via
            // cancel(); the dialog cannot be dismissed any other way.
            ConfirmOkListener okListener = new ConfirmOkListener(result);
            alertBuilder.setPositiveButton("OK", okListener);
            ConfirmCancelListener cancelListener = new ConfirmCancelListener(result);
            alertBuilder.setNegativeButton("Cancel", cancelListener);
            alertBuilder.setCancelable(false);
            alertBuilder.create().show();
            return true;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // All requested resources are granted to the map's origin and the whole request is
            // denied for any other origin.
            if (isMapOrigin(request.getOrigin())) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }

        private boolean isMapOrigin(final Uri origin) {
            if (origin == null || webMapLink == null) {
                return false;
            }
            final Uri mapUri = Uri.parse(webMapLink);
            final String scheme = origin.getScheme();
            if (scheme == null || !scheme.equalsIgnoreCase(mapUri.getScheme())) {
                return false;
            }
            final String authority = origin.getAuthority();
            final String mapAuthority = mapUri.getAuthority();
            // Two missing authorities count as a match; one missing and one present does not.
            return authority == null ? mapAuthority == null : authority.equalsIgnoreCase(mapAuthority);
        }

        /**
         * Each listener holds the JsResult of the one dialog it was created for, so a button click
         * resolves exactly that script call.
         */
        private final class AlertOkListener implements DialogInterface.OnClickListener {

            private final JsResult result;

            public AlertOkListener(final JsResult result) {
                this.result = result;
            }

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                result.confirm();
            }
        }

        private final class ConfirmOkListener implements DialogInterface.OnClickListener {

            private final JsResult result;

            public ConfirmOkListener(final JsResult result) {
                this.result = result;
            }

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                result.confirm();
            }
        }

        private final class ConfirmCancelListener implements DialogInterface.OnClickListener {

            private final JsResult result;

            public ConfirmCancelListener(final JsResult result) {
                this.result = result;
            }

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                result.cancel();
            }
        }
    }

    /**
     * MotionManager posts each heading to this listener's activity.
     */
    public static final class OrientationListener {
        /**
         * Holds the activity the current listener was built for; onCreate replaces the listener,
         * and with it this reference, on every creation.
         */
        public final MeldeliaMapActivity activity;

        public OrientationListener(MeldeliaMapActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * JS interface setup
     */
    public final class JsBridge {

        @JavascriptInterface
        public void sentPathToNative(final String path) {
        }
    }


}
