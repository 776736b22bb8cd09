/*
 * Robolectric tests for the static entry points of MeldeliaMapSDK. initialize takes the API key
 * from manifest metadata, or from saved preferences when the manifest has none. The licence
 * replies set isSignaturePass and isLicensePass, and openMap and focusPoiOnMap start
 * MeldeliaMapActivity only when both flags hold, showing a toast naming the failed check
 * otherwise. Because this state lives in static fields, tests set and restore those fields
 * themselves. initializeRefused brings the SDK to a known starting point, and reply builds OkHttp
 * responses that are passed straight to the response callbacks, with no network call.
 */
package com.zenmeria.zeelosdk.lite.mapui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.MeldeliaStandIn;

import B.Request;

import com.zenmeria.zeelosdk.lite.mapui.model.external.Poi;
import com.zenmeria.zeelosdk.lite.mapui.view.MeldeliaMapActivity;

import java.util.List;
import java.util.function.BooleanSupplier;

import licensecheck.ServiceCheckCallback;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import R.PluginBridge;

@RunWith(RobolectricTestRunner.class)
public class MeldeliaMapSDKTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        MeldeliaStandIn.start();
        app = RuntimeEnvironment.getApplication();
        ShadowToast.reset();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            // idle runs only the main-looper tasks due now, without moving the clock forward as
            // idleFor does in the location tests.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A reply of the Meldelia server, as the licence server would send on a pass. */
    static Response reply(String json) {
        // Response.Builder requires a request, so one is attached. The address is never contacted.
        return new Response.Builder().request(new okhttp3.Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(json, MediaType.get("application/json"))).build();
    }

    /** initialize, then waits for the stand-in licence server's refusal of the signature. */
    static void initializeRefused(Application app) throws InterruptedException {
        // Set to true first so that the wait can only end once the refusal has cleared the flag. A
        // false left over from earlier would otherwise end it at once.
        MeldeliaMapSDK.isSignaturePass = true;
        MeldeliaMapSDK.initialize(app);
        waitFor(() -> !MeldeliaMapSDK.isSignaturePass);
    }

    private Bundle metaData() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    @Test
    public void initializeTakesTheKeyAndTheRefusedSignatureKeepsTheMapShut() throws Exception {
        initializeRefused(app);
        assertEquals("local-app-key", Configure.getApiKey());
        MeldeliaMapSDK.openMap();
        assertEquals("App signature verification failed. Please try again or contact developer support.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        metaData().remove("com.zenmeria.meldelia.sdk.api_key");
        try {
            // With neither a manifest key nor a saved one, initialize throws.
            MeldeliaMapSDK.initialize(app);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("<meta-data> no configure"));
        }
        // When the manifest has no key, the key saved as API_KEY in the "MeldeliaLiteSDK"
        // preferences is used instead.
        app.getSharedPreferences("MeldeliaLiteSDK", Context.MODE_PRIVATE).edit().putString("API_KEY", "saved-key").commit();
        MeldeliaMapSDK.initialize(app);
        assertEquals("saved-key", Configure.getApiKey());
        app.getSharedPreferences("MeldeliaLiteSDK", Context.MODE_PRIVATE).edit().clear().commit();
        metaData().putString("com.zenmeria.meldelia.sdk.api_key", "local-app-key");
    }

    @Test
    public void eachLicenceFlagAloneKeepsTheMapShutAndBothOpenIt() throws Exception {
        initializeRefused(app);
        Request request = new Request(app, "local-app-key");
        request.listener = new MeldeliaMapSDK.InitListener();
        // A reply with errorCode 0 and result true, handed to PluginBridge, sets isSignaturePass,
        // as the next line checks. The Call is only built, never executed.
        new PluginBridge(0, request).onResponse(new OkHttpClient().newCall(new okhttp3.Request.Builder().url("http://127.0.0.1/").build()),
                reply("{\"errorCode\":0,\"result\":true}"));
        assertTrue(MeldeliaMapSDK.isSignaturePass);
        MeldeliaMapSDK.isLicensePass = true;
        // Waiting until isLicensePass reads false again leaves only the signature flag set for the
        // openMap call below.
        waitFor(() -> !MeldeliaMapSDK.isLicensePass);
        MeldeliaMapSDK.openMap();
        assertEquals("App license verification failed. Please try again or contact developer support.", ShadowToast.getTextOfLatestToast());

        // A service list marking the service as validated sets the licence flag. The signature
        // flag is then cleared so that the licence flag is the only one set.
        new ServiceCheckCallback(request).onResponse(null, reply("{\"errorCode\":0,\"result\":[{\"serviceCode\":\"1.1\",\"validated\":true}]}"));
        MeldeliaMapSDK.isSignaturePass = false;
        // focusPoiOnMap is guarded like openMap: the same toast and no activity.
        MeldeliaMapSDK.focusPoiOnMap(12);
        assertEquals("App signature verification failed. Please try again or contact developer support.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        MeldeliaMapSDK.isSignaturePass = true;
        MeldeliaMapSDK.setLanguage("zh-HK");
        MeldeliaMapSDK.switchMapDebugMode(true);
        MeldeliaMapSDK.openMap();
        // The intent carries isOpen true, plus the language and debug mode set just before as the
        // Language and isDebug extras.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MeldeliaMapActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("isOpen", false));
        assertTrue(open.getBooleanExtra("isDebug", false));
        assertEquals("zh-HK", open.getStringExtra("Language"));
        MeldeliaMapSDK.focusPoiOnMap(12);
        // With both flags set, the POI id goes out at once as the POI extra, and focusPoi stays
        // null.
        assertEquals(12, shadowOf(app).getNextStartedActivity().getIntExtra("POI", -1));
        assertNull(MeldeliaMapSDK.focusPoi);
        // Puts the static language, debug mode and licence flags back so that later tests start
        // from defaults.
        MeldeliaMapSDK.setLanguage("en");
        MeldeliaMapSDK.switchMapDebugMode(false);
        MeldeliaMapSDK.isSignaturePass = false;
        MeldeliaMapSDK.isLicensePass = false;
    }

    @Test
    public void poisAreLocalisedFromTheShippedMapDataAndThePreviewIdComesFromPrefs() throws Exception {
        initializeRefused(app);
        List<Poi> pois = MeldeliaMapSDK.getAllPois();
        // The map data holds two POIs. The second, id 8, has names in en, zh-HK and zh-CN in that
        // order, one tag, category 10 and venue 1.
        assertEquals(2, pois.size());
        Poi cafe = pois.get(1);
        assertEquals(8, cafe.getPoiId());
        assertEquals("Cafe", cafe.getName().get(0).getContent());
        assertEquals(List.of("en", "zh-HK", "zh-CN"), cafe.getName().stream().map(name -> name.getLanguageCode()).toList());
        assertEquals(1, cafe.getTags().size());
        assertEquals(10, cafe.getPoiCategorys().get(0).getCategoryId());
        assertEquals(1, cafe.getVenues().get(0).getVenueId());

        // Returns null until MELDELIA_PREVIEW_ID is saved in the "MeldeliaLiteSDK" preferences.
        assertNull(MeldeliaMapSDK.getPreViewId(app));
        app.getSharedPreferences("MeldeliaLiteSDK", Context.MODE_PRIVATE).edit().putString("MELDELIA_PREVIEW_ID", "pv1").commit();
        assertEquals("pv1", MeldeliaMapSDK.getPreViewId(app));
        app.getSharedPreferences("MeldeliaLiteSDK", Context.MODE_PRIVATE).edit().clear().commit();
    }
}
