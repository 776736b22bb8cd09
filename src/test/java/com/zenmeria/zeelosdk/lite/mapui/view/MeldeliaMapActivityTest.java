/*
 * Robolectric tests that start MeldeliaMapActivity with the intent extras for a point of interest,
 * a debug flag and a language. They check what its WebView loads, which scripts reach the page,
 * and how its web clients answer links, dialogs and permission requests. Each test builds screens
 * through open(), which records every controller so tearDown can pause, stop and destroy it.
 * tearDown then resets static map and floor data that would otherwise carry into the next test.
 * Tests read both page URLs and javascript: calls through loaded(), which first drains the main
 * looper so posted loads have run.
 */
package com.zenmeria.zeelosdk.lite.mapui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import app.MeldeliaStandIn;
import app.motion.MotionManager;

import com.zenmeria.zeelosdk.lite.location.model.Location;
import com.zenmeria.zeelosdk.lite.mapui.Configure;
import com.zenmeria.zeelosdk.lite.mapui.MeldeliaMapSDK;
import com.zenmeria.zeelosdk.lite.mapui.event.ClosedMapEvent;

import helper.MapDataHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import storage.LocationStorage;

@RunWith(RobolectricTestRunner.class)
public class MeldeliaMapActivityTest {
    /**
     * Every controller built by open(), kept so tearDown can close each screen, including ones a
     * test has already finished.
     */
    private final List<ActivityController<MeldeliaMapActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each activity is built against an initialized MeldeliaMapSDK.
        MeldeliaStandIn.start();
        MeldeliaMapSDK.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        for (ActivityController<MeldeliaMapActivity> controller : opened) {
            controller.pause().stop().destroy();
        }
        // These are static, so without the reset one test's map data and floor maps would be seen
        // by the next.
        MapDataHelper.instance = null;
        LocationStorage.floorMaps.clear();
    }

    /** The map screen as MeldeliaMapSDK.focusPoiOnMap starts it. */
    private MeldeliaMapActivity open(int poi) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeldeliaMapActivity.class)
                .putExtra("POI", poi).putExtra("isDebug", true).putExtra("Language", "zh-HK");
        // setup() drives the activity through create, start and resume, so the WebView has its
        // clients and first URL before the test reads them.
        ActivityController<MeldeliaMapActivity> controller = Robolectric.buildActivity(MeldeliaMapActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static String loaded(MeldeliaMapActivity map) {
        // Loads and scripts may be posted to the main looper, so it is idled before asking the
        // shadow for the most recent loadUrl argument.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(map.webView).getLastLoadedUrl();
    }

    @Test
    public void theWebMapOpensWithKeyLanguageDebugAndPoiAndANewPoiKeepsThem() {
        MeldeliaMapActivity map = open(12);
        // The expected query order is apiKey, lang, debug, poiId, with previewId appended last
        // when one is stored.
        String base = Configure.getWebMapLink() + "?apiKey=local-app-key";
        assertEquals(base + "&lang=zh-HK&debug=true&poiId=12", loaded(map));
        // Marks the first page as finished, so the assertion on pageFinished below shows that a
        // new intent resets it.
        shadowOf(map.webView).getWebViewClient().onPageFinished(map.webView, loaded(map));
        SharedPreferences prefs = map.getSharedPreferences("MeldeliaLiteSDK", Context.MODE_PRIVATE);
        // A preview id stored under MELDELIA_PREVIEW_ID is expected to appear as previewId=pv1 on
        // the reloaded URL.
        prefs.edit().putString("MELDELIA_PREVIEW_ID", "pv1").commit();
        // This intent carries no isDebug extra, and the expected URL shows that reading as
        // debug=false.
        map.onNewIntent(new Intent().putExtra("POI", 9).putExtra("Language", "zh-CN"));
        assertEquals(base + "&lang=zh-CN&debug=false&poiId=9&previewId=pv1", loaded(map));
        assertFalse(map.pageFinished);
        // Clears the stored preview id so it cannot leak into later tests' URLs.
        prefs.edit().clear().commit();
    }

    @Test
    public void aLocationIsDrawnOnItsFloorsMapOfTheShippedDataOnceThePageHasLoadedAndTheHeadingFollows() {
        MeldeliaMapActivity map = open(-1);
        String page = loaded(map);
        Location location = new Location();
        location.setLatitude(22.2994996);
        location.setLongitude(114.1797004);
        location.setFloorLevel(2);
        // Posted before onPageFinished, the location must send no script, so the last loaded URL
        // is still the page.
        EventBus.getDefault().post(location);
        assertEquals(page, loaded(map));

        shadowOf(map.webView).getWebViewClient().onPageFinished(map.webView, page);
        // A null location after the page has loaded is also expected to send nothing.
        map.onEventUpdateLocation(null);
        assertEquals(page, loaded(map));
        EventBus.getDefault().post(location);
        String script = loaded(map);
        // From the shipped data, floor 2 at 22.2994996, 114.1797004 is expected to land on mapId 6
        // at pixel 700, 400.
        assertTrue(script, script.startsWith("javascript:rnLocationInit('{\"mapId\":6, \"x\":700, \"y\":400, \"lat\":22.2994996, \"lng\":114.1797004"));

        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // half is sin 45° ≈ 0.7071, so the vector (0, 0, half, half) is a 90° turn about the
        // vertical axis. It is handed straight to MotionManager.instance, and the expected heading
        // for it is 270.0.
        float half = (float) Math.sin(Math.toRadians(45));
        MotionManager.instance.onSensorChanged(SensorEventBuilder.newBuilder(rotation, new float[]{0, 0, half, half}).build());
        assertEquals("javascript:jsBeaconOrientationUpdate('270.0')", loaded(map));
    }

    /**
     * Clicks a button on the newest dialog, then idles the looper so work posted by the click runs
     * before the test checks results.
     */
    private static void tap(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertAndConfirmAnswersReachThePageWhenTapped() {
        MeldeliaMapActivity map = open(-1);
        WebChromeClient chrome = shadowOf(map.webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // The receiver records each answer the page would get; the refused confirm adds nothing to
        // answers, as the check that answers holds only "confirm true" shows.
        JsResult refused = new JsResult(result -> answers.add("confirm " + result.getResult()));
        // Returning true means the activity shows its own dialog, and the result stays open until
        // a button is tapped.
        assertTrue(chrome.onJsConfirm(map.webView, "", "Leave?", refused));
        assertFalse(shadowOf(refused).wasCancelled());
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(refused).wasCancelled());

        chrome.onJsConfirm(map.webView, "", "Leave?", new JsResult(result -> answers.add("confirm " + result.getResult())));
        tap(DialogInterface.BUTTON_POSITIVE);
        JsResult alert = new JsResult(result -> answers.add("alert " + result.getResult()));
        // The alert's answer must not be recorded before its button is tapped, which is why
        // answers still holds one entry here.
        assertTrue(chrome.onJsAlert(map.webView, "", "Saved", alert));
        assertEquals(List.of("confirm true"), answers);
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("confirm true", "alert true"), answers);
        assertFalse(shadowOf(alert).wasCancelled());
    }

    @Test
    public void mapLinksAreBlockedAndTheCameraIsGrantedOnlyToTheMapsOrigin() {
        MeldeliaMapActivity map = open(-1);
        WebViewClient client = shadowOf(map.webView).getWebViewClient();
        // true keeps the map attribution links out of the WebView; false lets the venue's POI page
        // load in it.
        assertTrue(client.shouldOverrideUrlLoading(map.webView, "https://www.mapbox.com/about/maps/"));
        assertTrue(client.shouldOverrideUrlLoading(map.webView, "https://www.openstreetmap.org/about/"));
        assertFalse(client.shouldOverrideUrlLoading(map.webView, "https://cms-dev.example/venue_dev/poi/7"));

        List<String> answers = new ArrayList<>();
        // Two origins with the same camera request: only the map's own origin is expected to be
        // granted.
        for (String origin : new String[]{"https://cms-dev.example", "https://other.example"}) {
            // The request records whichever of grant or deny the chrome client calls, tagged with
            // its origin.
            shadowOf(map.webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                @Override
                public Uri getOrigin() {
                    return Uri.parse(origin);
                }

                @Override
                public String[] getResources() {
                    return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
                }

                @Override
                public void grant(String[] resources) {
                    answers.add("grant " + origin);
                }

                @Override
                public void deny() {
                    answers.add("deny " + origin);
                }
            });
        }
        assertEquals(List.of("grant https://cms-dev.example", "deny https://other.example"), answers);
    }

    @Test
    public void thePagesCloseLinkOrAClosedMapEventFinishesTheMapAndCallsBack() {
        List<Object> closed = new ArrayList<>();
        // closed::add records each callback call, so its size counts how often the SDK reported a
        // closed map.
        MeldeliaMapSDK.setCloseMapCallback(closed::add);
        MeldeliaMapActivity map = open(-1);
        assertTrue(shadowOf(map.webView).getWebViewClient().shouldOverrideUrlLoading(map.webView, "zeelolitesdk://clickAction?action=closeBrowser"));
        assertTrue(map.isFinishing());
        assertEquals(1, closed.size());

        MeldeliaMapActivity other = open(-1);
        // A ClosedMapEvent posted on the default EventBus is expected to finish an open map screen
        // too.
        EventBus.getDefault().post(new ClosedMapEvent());
        assertTrue(other.isFinishing());
        // Clears the callback so later tests do not record into this list.
        MeldeliaMapSDK.setCloseMapCallback(null);
    }
}
