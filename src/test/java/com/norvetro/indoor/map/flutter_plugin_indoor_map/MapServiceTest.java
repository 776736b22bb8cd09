/*
 * Tests MapService through its AIDL binder, as a bound client would use it. bind, run before each
 * test, obtains IMapService, and Client stubs record every init result and data log the service
 * sends back. Joining a client starts map setup: the data loads on another thread, and callbacks
 * are delivered via the main looper. The tests therefore advance the paused looper with idle,
 * idleFor or runOneTask so that results arrive. Later tests read the lists that the loaded map
 * data yields. They also drive PMPMapFragment callbacks to check detail-page intents, language
 * switching, log fan-out to joined clients, and leaving during a broadcast.
 */
package com.norvetro.indoor.map.flutter_plugin_indoor_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.norvetro.flutter_native_webview_page.BaseWebViewActivity;
import com.pmp.mapsdk.external.PMPMapFragment;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapServiceTest {
    /** A client of the service that records what it hears. */
    static class Client extends IMapClient.Stub {
        /**
         * Each init callback appends one entry, so a repeated or missing result shows in the
         * list's length.
         */
        final List<Boolean> results = new ArrayList<>();
        final List<String> logs = new ArrayList<>();

        @Override
        public void onInitMapResult(boolean success) {
            results.add(success);
        }

        @Override
        public void onDataLogging(String title, Map dataSources) {
            // Records the title and the map's toString form, for example Search_Keyword
            // {keyword=coffee}.
            logs.add(title + " " + dataSources);
        }
    }

    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private MapService service;
    private IMapService map;

    @Before
    public void bind() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MapService.class).create().get();
        Intent intent = new Intent(app, MapService.class);
        // Registers the binder that onBind returns, so the bindService call below hands the real
        // service binder to the connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MapService.class), service.onBind(intent));
        IBinder[] bound = new IBinder[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper and runs only once the looper is
        // idled.
        main.idle();
        // asInterface on a binder from the same process returns the service's own stub, so the
        // calls below run synchronously on the test thread.
        map = IMapService.Stub.asInterface(bound[0]);
    }

    private void join(Client client, String mainClassName) throws Exception {
        // The base URL and the 56.0 bar height reappear in the detail-page URLs that the map
        // screen opens.
        map.joinPMPMap(client, 2, "zh", "HK", "", "https://pages.test", 56.0, mainClassName);
    }

    /** Runs the main thread until the client has heard n results (the map data loads on its own thread). */
    private void awaitResults(Client client, int n) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (client.results.size() < n && System.currentTimeMillis() < deadline) {
            // Advancing the paused main looper by 100 ms lets delayed setup tasks run, and the
            // short sleep gives the loading thread time. At the deadline the method returns
            // quietly, leaving the assertions to report the shortfall.
            main.idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private static List<String> names(String json) {
        List<String> names = new ArrayList<>();
        // Expects a JSON array of objects and keeps each object's name, in array order.
        JsonParser.parseString(json).getAsJsonArray().forEach(e -> names.add(e.getAsJsonObject().get("name").getAsString()));
        return names;
    }

    private void joinAndAwaitTheMap(Client... clients) throws Exception {
        for (Client client : clients) {
            join(client, "app.MainActivity");
        }
        // Waiting on the first client is enough, because every joined client hears the same setup
        // result.
        awaitResults(clients[0], 1);
    }

    @Test
    public void theMapIsSetUpOnceAndEveryJoinedClientHearsItIsReady() throws Exception {
        Client first = new Client();
        Client second = new Client();
        join(first, "app.MainActivity");
        // the setup waits a second on the main thread: a client joining meanwhile hears the same result
        join(second, "app.MainActivity");
        // Runs only the first queued main task, before the delayed setup completes: no data is
        // loaded yet, so the category list is empty and no result has been sent.
        main.runOneTask();
        assertEquals("[]", map.getCategoryList());
        assertEquals(Collections.emptyList(), first.results);

        awaitResults(first, 1);
        assertEquals(Collections.singletonList(true), first.results);
        // A client that joined during setup gets the same single result; no second setup runs.
        assertEquals(Collections.singletonList(true), second.results);

        Client late = new Client();
        join(late, "app.MainActivity");
        // A client joining after a successful setup hears true at once, inside the join call.
        assertEquals(Collections.singletonList(true), late.results);
        main.idleFor(java.time.Duration.ofSeconds(2));
        // Two more seconds of main-looper time must not deliver a second result to the first
        // client.
        assertEquals(Collections.singletonList(true), first.results);
    }

    @Test
    public void aFailedSetupReachesTheClientsAsFalseAndTheNextJoinTriesAgain() throws Exception {
        Client client = new Client();
        // A null main class name makes setup fail; one second of main-looper time lets the false
        // result arrive.
        join(client, null);
        main.idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(Collections.singletonList(false), client.results);

        join(client, "app.MainActivity");
        awaitResults(client, 2);
        // The same client joining again starts a fresh setup, which succeeds and appends true
        // after the earlier false.
        assertEquals(Arrays.asList(false, true), client.results);
    }

    @Test
    public void theListsComeFromTheMapData() throws Exception {
        joinAndAwaitTheMap(new Client());

        // The POI list comes back as a file path under the service's files directory, not as
        // inline JSON.
        File poiFile = new File(map.getPoiList());
        assertEquals(new File(service.getFilesDir(), "sands_map_sdk/_poiList"), poiFile);
        try (Reader reader = new FileReader(poiFile)) {
            JsonArray pois = JsonParser.parseReader(reader).getAsJsonArray();
            // Three POIs, in the data's order, with P1 first.
            assertEquals(3, pois.size());
            assertEquals("P1", pois.get(0).getAsJsonObject().get("externalId").getAsString());
        }
        assertEquals(Arrays.asList("Dining", "Shopping", "Services"), names(map.getCategoryList()));
        assertEquals(Arrays.asList("Coffee", "Fashion", "Restroom"), names(map.getTagList()));
        assertEquals(Arrays.asList("Coffee", "Restroom"), names(map.getHotSearchTags()));
        assertEquals(Arrays.asList("G/F", "1/F"), names(map.getFloorList()));
        assertEquals(Arrays.asList("East Wing", "West Wing"), names(map.getAreasList()));
        // no position, so no POI has a duration or distance
        assertEquals("{}", map.getPoiListWithDurationAndDistance());
    }

    @Test
    public void theMapScreensCallbacksOpenDetailPagesInTheLanguageLogToJoinedClientsAndGoBack() throws Exception {
        Client staying = new Client();
        Client leaving = new Client();
        joinAndAwaitTheMap(staying, leaving);
        Activity mapScreen = Robolectric.buildActivity(Activity.class).setup().get();
        PMPMapFragment fragment = new PMPMapFragment(mapScreen);

        // Switching to zh-CN changes the service's resource locale and makes detail pages use the
        // sc language segment.
        map.setLangId(3, "zh", "CN", "");
        assertEquals(Locale.SIMPLIFIED_CHINESE, service.getResources().getConfiguration().getLocales().get(0));
        fragment.openDetailView("P1");
        Intent page = shadowOf(mapScreen).getNextStartedActivity();
        assertEquals(BaseWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The URL joins the base URL, the language segment, the POI id, the bar height given at
        // join, and a webview_internal jump type.
        assertEquals(Uri.parse("https://pages.test/sc/pillar/poi?poi_id=P1&flutterAppBarHeight=56.0&jumpType=webview_internal"),
                page.getParcelableExtra("ARG_URL"));
        assertEquals("sc", page.getStringExtra("ARG_LANGUAGE"));
        // P3 has no detail page, P9 is not on the map
        fragment.openDetailView("P3");
        fragment.openDetailView("P9");
        assertNull(shadowOf(mapScreen).getNextStartedActivity());

        HashMap<String, Object> search = new HashMap<>(Collections.singletonMap("keyword", "coffee"));
        fragment.logData("Search_Keyword", search);
        // Neither client receives this title, as the expected lists below show.
        fragment.logData("navigate_system_location_update", new HashMap<>(Collections.singletonMap("floor", 46)));
        map.leavePMPMap(leaving);
        // After leaving, a client no longer hears logs, while the staying client still does.
        fragment.logData("Poi_Detail", new HashMap<>(Collections.singletonMap("poi", "P1")));
        assertEquals(Arrays.asList("Search_Keyword {keyword=coffee}", "Poi_Detail {poi=P1}"), staying.logs);
        assertEquals(Collections.singletonList("Search_Keyword {keyword=coffee}"), leaving.logs);

        assertFalse(mapScreen.isFinishing());
        fragment.clickBackButton();
        // The map screen's back button finishes its activity.
        assertTrue(mapScreen.isFinishing());
    }

    @Test
    public void aClientLeavesWhileAnSdkThreadBroadcastsToIt() throws Exception {
        CountDownLatch broadcasting = new CountDownLatch(1);
        // Counts down once the broadcast reaches this client, then holds the callback for 300 ms,
        // so leave is called while the broadcast is still running.
        Client leaving = new Client() {
            @Override
            public void onDataLogging(String title, Map dataSources) {
                broadcasting.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        joinAndAwaitTheMap(leaving);
        PMPMapFragment fragment = new PMPMapFragment(Robolectric.buildActivity(Activity.class).setup().get());
        // Logs from a separate thread, so the broadcast and the leave overlap.
        Thread sdk = new Thread(() -> fragment.logData("Search_Keyword", new HashMap<>()));
        sdk.start();
        broadcasting.await();
        // waits for the broadcast to end instead of failing in it
        map.leavePMPMap(leaving);
        // Joining keeps the logging thread from outliving the test.
        sdk.join();
    }
}
