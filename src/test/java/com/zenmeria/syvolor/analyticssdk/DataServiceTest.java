/*
 * Drives the analytics DataService against a local UploadServer and checks both its sample cache
 * on disk and what it uploads. Setup sets the upload URL property and then clears the shared
 * instance by reflection, so each test gets a fresh instance. One test fills the beacon cache up
 * to the upload point. One shows cached samples outliving a dropped instance. One swaps the
 * default analytics provider to check the reference map built from its client id.
 */
package com.zenmeria.syvolor.analyticssdk;

import static com.zenmeria.syvolor.analyticssdk.DataService.DataServiceTypeBeacon;
import static com.zenmeria.syvolor.analyticssdk.DataService.DataServiceTypeLocationHistory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zenmeria.syvolor.analyticssdk.providers.AnalyticsMultipleProvider;
import com.zenmeria.syvolor.analyticssdk.providers.AnalyticsProvider;
import com.zenmeria.syvolor.analyticssdk.providers.AppCenterProvider;

import servers.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Beacon samples sit one file per sample in this folder under the app's files directory, so
     * counting its entries counts the samples still waiting to go up.
     */
    private final File beaconCache = new File(context.getFilesDir(), "BEACON_Beacon_Info");
    private UploadServer server;

    @Before
    public void startTheUploadHost() throws Exception {
        server = new UploadServer();
        // Points uploads at the local server; the path asserted in the first test is the one given
        // here.
        System.setProperty("syvolor.analytics.url", server.url("/api/data/v1/sdkevent"));
        newProcess();
    }

    @After
    public void stopTheUploadHost() {
        // Cleared so that nothing run after this test reaches the closed server through the
        // property.
        System.clearProperty("syvolor.analytics.url");
        server.close();
    }

    /** Drops the shared instance, as a new process would start without it. */
    static void newProcess() throws Exception {
        // Only the static field is cleared, not the cache files, so the next getSharedInstance
        // builds a new instance while whatever was written to disk stays.
        Field instance = DataService.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void addSamples(DataService dataService, int type, int count) {
        for (int i = 0; i < count; i++) {
            // Each sample is a one-entry map whose value is its index, from 0 to count - 1.
            dataService.addSample(Collections.singletonMap("sample", i), type);
        }
    }

    @Test
    public void samplesAreCachedThenUploadedAsOneArrayAtTheThresholdAndTheCacheCleared() throws Exception {
        DataService dataService = DataService.getSharedInstance(context);
        // Zero intervals between log cycles for both types let every sample here be taken in; the
        // second test leaves the default interval, and one of six samples is not cached.
        dataService.setTrackingBetweenLogCycleInterval(0, DataServiceTypeBeacon);
        dataService.setTrackingBetweenLogCycleInterval(0, DataServiceTypeLocationHistory);

        addSamples(dataService, DataServiceTypeBeacon, 29);
        assertEquals(29, beaconCache.list().length);
        // Cache file names start at 0, so the 29th sample is 28.cache.
        assertEquals(true, new File(beaconCache, "28.cache").isFile());
        // Nothing is uploaded below the threshold; next returns null when no request arrives
        // within 200 ms.
        assertNull(server.next(200));

        // The 30th beacon sample reaches the threshold: all 30 go up in one JSON array and the
        // folder is emptied.
        addSamples(dataService, DataServiceTypeBeacon, 1);
        UploadServer.Received upload = server.next(5000);
        assertEquals("/api/data/v1/sdkevent", upload.path);
        assertEquals("v1", upload.headers.getFirst("api-version"));
        assertEquals("", upload.headers.getFirst("Ocp-Apim-Subscription-Key"));
        assertEquals(context.getPackageName(), upload.headers.getFirst("sbn-application"));
        assertEquals(context.getSharedPreferences("analytics", Context.MODE_PRIVATE).getString("sbn_device_id", null),
                upload.headers.getFirst("sbn-device-id"));
        JsonArray samples = JsonParser.parseString(upload.body).getAsJsonArray();
        assertEquals(30, samples.size());
        assertEquals("BEACON_Beacon_Info", samples.get(0).getAsJsonObject().get("event_name").getAsString());
        assertEquals(0, beaconCache.list().length);

        // Location history goes up after 10 samples, and each item carries its own type's event
        // name.
        addSamples(dataService, DataServiceTypeLocationHistory, 10);
        samples = JsonParser.parseString(server.next(5000).body).getAsJsonArray();
        assertEquals(10, samples.size());
        assertEquals("LOCATION_Device_Coordinates", samples.get(9).getAsJsonObject().get("event_name").getAsString());
    }

    @Test
    public void aSampleAfterACompletedCycleWaitsForTheIntervalAndTheCacheOutlivesTheProcess() throws Exception {
        DataService dataService = DataService.getSharedInstance(context);
        addSamples(dataService, DataServiceTypeBeacon, 6);
        // With the default interval left in place, six additions leave only five cached files.
        assertEquals(5, beaconCache.list().length);

        // Dropping the instance keeps the five files, so after 25 more samples at a zero interval
        // the upload holds 5 + 25 = 30.
        newProcess();
        dataService = DataService.getSharedInstance(context);
        dataService.setTrackingBetweenLogCycleInterval(0, DataServiceTypeBeacon);
        addSamples(dataService, DataServiceTypeBeacon, 25);
        assertEquals(30, JsonParser.parseString(server.next(5000).body).getAsJsonArray().size());
    }

    @Test
    public void theAnalyticsRefIsTheHashOfTheProvidersClientIdAndAppCenterComesFirst() throws Exception {
        AnalyticsProvider other = new AnalyticsProvider() {
            @Override
            public void logEvent(String event, Map<String, Object> properties, int flag) {
            }

            @Override
            public String getClientId() {
                return "x";
            }

            @Override
            public String getClientIdName() {
                return "x_id";
            }
        };
        // The default provider is process-wide, so it is saved here and put back in finally for
        // the other tests.
        AnalyticsProvider before = AnalyticsProvider.defaultAnalyticsProvider();
        try {
            AnalyticsProvider.setDefaultAnalyticsProvider(new AnalyticsMultipleProvider(other));
            Map<String, String> ref = new HashMap<>();
            // Expected map when the only provider is the one above: the fixed hash under
            // analytics-ref-id-hash and, as source, that provider's client id name.
            ref.put("analytics-ref-id-hash", "2d711642b726b04401627ca9fbac32f5c8530fb1903cc4db02258717921a4881");
            ref.put("sbn_apim_analytics_ref_id_source", "x_id");
            assertEquals(ref, DataService.getSharedInstance(context).getAnalyticsRef());

            newProcess();
            // A fresh instance for the second provider set; with AppCenter listed first, the
            // source becomes app_center_client_id even though the other provider is still present.
            AnalyticsProvider.setDefaultAnalyticsProvider(new AnalyticsMultipleProvider(AppCenterProvider.getSharedInstance(), other));
            ref.put("analytics-ref-id-hash", "");
            ref.put("sbn_apim_analytics_ref_id_source", "app_center_client_id");
            assertEquals(ref, DataService.getSharedInstance(context).getAnalyticsRef());
        } finally {
            AnalyticsProvider.setDefaultAnalyticsProvider(before);
        }
    }
}
