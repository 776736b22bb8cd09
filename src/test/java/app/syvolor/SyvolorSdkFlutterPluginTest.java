/*
 * Plays Dart against the plugin's foreground channel on a MainActivity launched under Robolectric,
 * with MeldeliaStandIn started first. The tests cover starting the SDK and consuming first use,
 * licence refusals on openMap, language and POI choices that reach the map activity's intent, and
 * location engine callbacks that reach Dart as method calls. The SDK's static state outlives each
 * activity: the manager instance, the signature and licence flags and the shown toasts are cleared
 * before each test, and the manager is taken off the default EventBus after it.
 */
package app.syvolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import app.DartSide;
import app.MainActivity;
import app.MeldeliaStandIn;
import app.location.MeldeliaLocationEngine;

import com.garnoria.android.sdk.positioning.LCGeofence;
import com.garnoria.android.sdk.positioning.LCGeofenceEvent;
import com.garnoria.android.sdk.positioning.LCLocation;
import com.zenmeria.syvolor.analyticssdk.AnalyticsManager;
import com.zenmeria.syvolor.analyticssdk.providers.AnalyticsProvider;
import com.zenmeria.zeelosdk.lite.location.MeldeliaLocationManager;
import com.zenmeria.zeelosdk.lite.mapui.MeldeliaMapSDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import messaging.channel.MethodCall;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import util.Conversions;

@RunWith(RobolectricTestRunner.class)
public class SyvolorSdkFlutterPluginTest {
    private static final String CHANNEL = "com.syvolor_sdk_flutter_plugin.foreground_channel";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartSide dart;

    @Before
    public void launch() throws Exception {
        // start() only creates the server while none exists, so calling it in every test starts it
        // once; it runs before setup() builds the activity.
        MeldeliaStandIn.start();
        // Without these resets, a manager or a passed licence left by an earlier test would change
        // what openMap and startSDK do here.
        MeldeliaLocationManager.instance = null;
        MeldeliaMapSDK.isSignaturePass = false;
        MeldeliaMapSDK.isLicensePass = false;
        ShadowToast.reset();
        // The controller is kept so a test can move the activity through pause and stop.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = new DartSide(activity);
    }

    @After
    public void tearDown() {
        // The default EventBus is shared by the whole process, so a manager registered in one test
        // would otherwise still receive events in later ones; the isRegistered check skips
        // managers that never registered.
        MeldeliaLocationManager manager = MeldeliaLocationManager.instance;
        if (manager != null && EventBus.getDefault().isRegistered(manager)) {
            EventBus.getDefault().unregister(manager);
        }
    }

    /**
     * Polls every 20 ms, at most 250 times (about 5 s), idling the main looper so that toasts
     * posted from other threads are shown; it stops as soon as count is reached and then asserts
     * the exact count, so extra toasts also fail.
     */
    private static void waitForToasts(int count) throws InterruptedException {
        for (int i = 0; i < 250 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, ShadowToast.shownToastCount());
    }

    @Test
    public void startSdkRepliesZeroOnceAndConsumesTheFirstUse() {
        // First use is true until startSDK succeeds, and false afterwards.
        assertEquals(true, dart.call(CHANNEL, "isFirstTimeUse", null).value);
        DartSide.Reply reply = dart.call(CHANNEL, "startSDK", null);
        assertEquals("success", reply.outcome);
        assertEquals(0, reply.value);
        assertEquals(false, dart.call(CHANNEL, "isFirstTimeUse", null).value);
        assertTrue(AnalyticsProvider.defaultAnalyticsProvider() instanceof SyvolorAnalyticsProvider);
        // analytics follows the app from here: its screen stopping ends the foreground
        assertTrue(AnalyticsManager.isAppActive());
        // Stopping the activity's screen is what moves analytics out of the active state.
        controller.pause().stop();
        assertFalse(AnalyticsManager.isAppActive());
    }

    @Test
    public void startSdkWithoutTheApiKeyIsTheSdksError() {
        // Removing the API key from the installed package's meta-data makes startSDK fail; finally
        // puts it back so the removal does not outlast the test even when an assert fails.
        Bundle metaData = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        metaData.remove("com.zenmeria.meldelia.sdk.api_key");
        try {
            DartSide.Reply reply = dart.call(CHANNEL, "startSDK", null);
            assertEquals("error", reply.outcome);
            assertTrue(reply.message.startsWith("<meta-data> no configure"));
            // A failed start leaves first use unconsumed.
            assertEquals(true, dart.call(CHANNEL, "isFirstTimeUse", null).value);
        } finally {
            metaData.putString("com.zenmeria.meldelia.sdk.api_key", "local-app-key");
        }
    }

    @Test
    public void openMapIsRefusedByTheLicenceServerForLocationAndMapAndRepliesZero() throws Exception {
        // openMap still replies 0 while both licence checks are refused; the refusals arrive later
        // as two toasts, and no map activity is started.
        dart.call(CHANNEL, "startSDK", null);
        DartSide.Reply reply = dart.call(CHANNEL, "openMap", Collections.singletonMap("poiIds", List.of("p7")));
        assertEquals(0, reply.value);
        waitForToasts(2);
        assertTrue(ShadowToast.showedToast("App signature verification failed. Please try again or contact developer support."));
        assertTrue(ShadowToast.showedToast("MeldeliaLocationSDK signature verification failed. Please try again or contact developer support."));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void updateLanguagePicksTheMapsLanguageAndOpenMapItsSelectedPoi() throws InterruptedException {
        // startSDK's signature check is refused by the stand-in: its reply clears focusPoi, and only
        // after it can the test pass the licence
        MeldeliaMapSDK.focusPoi = "pending";
        dart.call(CHANNEL, "startSDK", null);
        // Waits at most 500 × 10 ms = 5 s and does not fail on timeout; the flags below are set
        // either way.
        for (int i = 0; i < 500 && MeldeliaMapSDK.focusPoi != null; i++) {
            Thread.sleep(10);
        }
        MeldeliaMapSDK.isSignaturePass = true;
        MeldeliaMapSDK.isLicensePass = true;
        // Pairs by index: langId 1 gives en, 2 gives zh-HK, 3 gives zh-CN, and 9, outside those,
        // gives en.
        String[] codes = {"en", "zh-HK", "zh-CN", "en"};
        int[] ids = {1, 2, 3, 9};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(0, dart.call(CHANNEL, "updateLanguage", Collections.singletonMap("langId", ids[i])).value);
            // getNextStartedActivity removes the intent it returns, so each pass reads the intent
            // of its own openMap.
            MeldeliaMapSDK.openMap();
            assertEquals(codes[i], shadowOf(activity.getApplication()).getNextStartedActivity().getStringExtra("Language"));
        }
        // openMap with a selected POI opens the map focused on it
        dart.call(CHANNEL, "openMap", Map.of("poiIds", List.of("p7", "p8"), "selectedPoiExternalId", "p8"));
        // The selected external id "p8" is expected to reach the map as the int extra 8; -1 would
        // mean the extra is missing.
        assertEquals(8, shadowOf(activity.getApplication()).getNextStartedActivity().getIntExtra("POI", -1));
        // Without a langId the reply is an error with the code "Invalid language".
        DartSide.Reply reply = dart.call(CHANNEL, "updateLanguage", null);
        assertEquals("error", reply.outcome);
        assertEquals("Invalid language", reply.code);
        // These resets only run when every assert passed; launch clears the flags again for the
        // next test in any case.
        MeldeliaMapSDK.isSignaturePass = false;
        MeldeliaMapSDK.isLicensePass = false;
    }

    @Test
    public void thePluginAttachesToAPlainActivity() {
        // Passes if attaching to an Activity that is not MainActivity throws nothing.
        new SyvolorSdkFlutterPlugin().onAttachedToActivity(new ActivityPluginBinding(Robolectric.buildActivity(Activity.class).get()));
    }

    @Test
    public void poiDurationsAreEmptyAndOtherMethodsAreNotImplemented() {
        // This method succeeds with a null value, while getPoiList is not handled at all.
        DartSide.Reply reply = dart.call(CHANNEL, "getPoiListWithDurationAndDistance", null);
        assertEquals("success", reply.outcome);
        assertNull(reply.value);
        assertEquals("notImplemented", dart.call(CHANNEL, "getPoiList", null).outcome);
    }

    @Test
    public void zoneLocationHeadingAndMapClosingReachDart() {
        dart.call(CHANNEL, "startSDK", null);
        MeldeliaLocationManager manager = MeldeliaLocationManager.getInstance(activity);
        // With HK80 on, location updates carry hkE, which is compared below against
        // Conversions.toHkGrid for the same latitude and longitude.
        manager.enableHK80(true);
        MeldeliaLocationEngine engine = manager.locationSession;
        // behind the licence, startLocationService makes the manager the engine's listener
        engine.listener = manager;
        ArrayList<LCGeofence> hall = new ArrayList<>(Collections.singletonList(new LCGeofence.Builder().withId("g1").withName("Hall").build()));
        // The test expects event type 1 to be reported to Dart as "in" and 16, below, as "out".
        engine.onGeofencesTriggered(new LCGeofenceEvent(hall, 1));
        engine.onLocationChanged(new LCLocation(3f, 0, 0f, 22.322172084, 114.141187917, 0.9f, 2, true, true, null, "lc", 0L));
        engine.onHeadingChanged(0L, 45.0);
        engine.onGeofencesTriggered(new LCGeofenceEvent(hall, 16));
        MeldeliaMapSDK.closeMap();

        List<MethodCall> sent = dart.sent(CHANNEL);
        List<String> methods = new ArrayList<>();
        for (MethodCall call : sent) {
            methods.add(call.method);
        }
        // Each engine callback and closeMap sends exactly one call to Dart, in the order they
        // happened.
        assertEquals(List.of("onZoneEvent", "onLocationUpdate", "onDirectionUpdate", "onZoneEvent", "onMapClosed"), methods);
        assertEquals(Map.of("action", "in", "zoneId", "g1", "zoneName", "Hall"), sent.get(0).arguments);
        Map<?, ?> location = (Map<?, ?>) sent.get(1).arguments;
        assertEquals("LocationEngine", location.get("source"));
        assertEquals(2, location.get("floorLevel"));
        assertEquals("g1", location.get("geofenceId"));
        // A delta of 0 demands the exact same double, so the plugin's easting must come from the
        // same conversion.
        assertEquals(Conversions.toHkGrid(22.322172084, 114.141187917)[0], (Double) location.get("hkE"), 0);
        assertEquals(Map.of("direction", 45.0), sent.get(2).arguments);
        assertEquals("out", ((Map<?, ?>) sent.get(3).arguments).get("action"));
        // onMapClosed is sent with no arguments.
        assertNull(sent.get(4).arguments);
    }
}
