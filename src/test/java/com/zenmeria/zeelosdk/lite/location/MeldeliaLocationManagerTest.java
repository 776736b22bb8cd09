/*
 * Robolectric tests for MeldeliaLocationManager. They cover how the singleton reads its API key
 * from manifest metadata, the path where the licence server refuses it, and the start path after
 * validation: service config, indoor location, permission screens, then platform location updates.
 * They also check how location, zone and heading callbacks are passed to listeners and to the
 * default EventBus. The test object subscribes to that bus, so GeofenceEvent and DirectionEvent
 * posts collect in events in post order. setUp clears the static instance so that each test builds
 * its own manager through getInstance, and waitFor drives the main looper while replies from other
 * threads come in.
 */
package com.zenmeria.zeelosdk.lite.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import app.MeldeliaStandIn;
import app.location.MeldeliaLocationEngine;

import com.garnoria.android.sdk.positioning.LCFloorPlan;
import com.garnoria.android.sdk.positioning.LCGeofence;
import com.garnoria.android.sdk.positioning.LCGeofenceEvent;
import com.garnoria.android.sdk.positioning.LCLocation;
import com.garnoria.android.sdk.positioning.LCRegion;
import com.garnoria.android.sdk.positioning.internal.survey.service.GarnoriaStandIn;
import com.zenmeria.zeelosdk.lite.location.event.DirectionEvent;
import com.zenmeria.zeelosdk.lite.location.event.GeofenceEvent;
import com.zenmeria.zeelosdk.lite.location.model.Location;
import com.zenmeria.zeelosdk.lite.location.model.Source;
import com.zenmeria.zeelosdk.lite.location.permission.BluetoothPermissionActivity;
import com.zenmeria.zeelosdk.lite.location.permission.PermissionRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import util.Conversions;

@RunWith(RobolectricTestRunner.class)
public class MeldeliaLocationManagerTest {
    private Application app;
    /**
     * Filled by the two subscriber methods in the order the bus delivers. JUnit makes a new test
     * object per test method, so each test starts with this list empty.
     */
    public final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onDirection(DirectionEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // Started before any manager exists, because startLocationService and onPassValidation go
        // on to wait for server replies.
        MeldeliaStandIn.start();
        // the engine's indoor location manager asks the Garnoria server: its stand-in first
        GarnoriaStandIn.SERVER.getClass();
        app = RuntimeEnvironment.getApplication();
        // The manager is a singleton held in this static field. Without clearing it, getInstance
        // would return the previous test's manager, with its listeners and the metadata it read
        // then.
        MeldeliaLocationManager.instance = null;
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        MeldeliaLocationManager manager = MeldeliaLocationManager.instance;
        // Only a manager that registered itself is unregistered. A registered manager left behind
        // would also receive events posted by later tests.
        if (manager != null && EventBus.getDefault().isRegistered(manager)) {
            EventBus.getDefault().unregister(manager);
        }
        // the indoor location manager is one per process: leave none behind
        if (manager != null && manager.locationSession.locationManager != null) {
            manager.locationSession.locationManager.destroy();
        }
    }

    /** Runs the main looper until the condition holds, for the replies that come from the server's thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows at most 250 rounds. In each round, sleep gives the other thread time to run, and
        // idleFor runs main-looper tasks due within the next 20 ms of scheduler time, including
        // delayed ones.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // This fails the test if the condition still does not hold after about 5 s.
        assertTrue(condition.getAsBoolean());
    }

    private Bundle metaData() {
        // This is the live metadata Bundle, so putString and remove change what the next
        // getInstance reads. Tests that change it put the key back.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    @Test
    public void getInstanceTakesTheManifestKeyAndFailsWithoutIt() {
        // With the manifest key, apiSecret is the key itself and the config file name is built
        // around it as "meldelia_serviceconfig_" + key + ".json".
        MeldeliaLocationManager manager = MeldeliaLocationManager.getInstance(app);
        assertEquals("local-app-key", manager.locationSession.apiSecret);
        assertEquals("meldelia_serviceconfig_local-app-key.json", manager.locationSession.configFileName);

        // Cleared before each retry, or getInstance would hand back the cached manager without
        // reading the metadata again.
        MeldeliaLocationManager.instance = null;
        // A key made only of whitespace is rejected as empty, with a message different from the
        // one for a missing key.
        metaData().putString("com.zenmeria.meldelia.sdk.api_key", " ");
        try {
            MeldeliaLocationManager.getInstance(app);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().endsWith("value is empty"));
        }
        MeldeliaLocationManager.instance = null;
        metaData().remove("com.zenmeria.meldelia.sdk.api_key");
        try {
            MeldeliaLocationManager.getInstance(app);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("<meta-data> no configure"));
        } finally {
            // Runs even if an assertion above fails, so the manifest key is always restored.
            metaData().putString("com.zenmeria.meldelia.sdk.api_key", "local-app-key");
        }
    }

    @Test
    public void startLocationServiceIsRefusedByTheLicenceServerAndStartsNothing() throws Exception {
        // Clears the toast record so that the wait below can only be ended by a toast from this
        // start.
        ShadowToast.reset();
        MeldeliaLocationManager manager = MeldeliaLocationManager.getInstance(app);
        manager.startLocationService();
        // The refusal reply arrives off the main thread and its toast is shown through the main
        // looper, so waitFor has to advance it.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("MeldeliaLocationSDK signature verification failed. Please try again or contact developer support.",
                ShadowToast.getTextOfLatestToast());
        // After a refusal, neither flag is set, the engine has no listener and no permission
        // screen is launched.
        assertFalse(manager.passedValidation);
        assertFalse(manager.validated);
        assertNull(manager.locationSession.listener);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void behindTheLicenceTheServiceConfigStartsIndoorLocationThenThePermissionScreensThenUpdates() throws Exception {
        // With Bluetooth denied, the restart has to open BluetoothPermissionActivity before any
        // location screen.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        MeldeliaLocationManager manager = MeldeliaLocationManager.getInstance(app);
        // A copy-on-write list, because the listener can add from another thread while waitFor
        // reads the list on this one.
        List<Source> sources = new CopyOnWriteArrayList<>();
        manager.setLocationListener((location, gps, source) -> sources.add(source));
        // With HK80 on, locations carry the grid values from Conversions.toHkGrid, which are
        // compared exactly below.
        manager.enableHK80(true);
        // Sets the state startLocationService would leave and then calls onPassValidation
        // directly, since the licence server in these tests refuses, as the previous test shows.
        manager.serviceRequested = true;
        manager.onPassValidation();
        MeldeliaLocationEngine engine = manager.locationSession;
        // indoorEnabled only turns true once the service config reply has arrived, along with the
        // indoor key and secret checked next.
        waitFor(() -> engine.indoorEnabled);
        assertEquals("indoor-key", engine.indoorKey);
        assertEquals("indoor-secret", engine.indoorSecret);
        assertNotNull(engine.locationManager);
        // ResetStartDetectionEvent restarted the service: in the foreground, Bluetooth is asked for first
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothPermissionActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(manager, engine.listener);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager system = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location lastFix = new android.location.Location(LocationManager.GPS_PROVIDER);
        lastFix.setLatitude(22.322172084);
        lastFix.setLongitude(114.141187917);
        shadowOf(system).setLastKnownLocation(LocationManager.GPS_PROVIDER, lastFix);
        // The assertion right after needs no wait, so the DetectionEvent is handled before post
        // returns. The handler fills gpsLocation from the last known GPS position set above.
        EventBus.getDefault().post(new com.zenmeria.zeelosdk.lite.location.event.DetectionEvent());
        assertEquals(Conversions.toHkGrid(22.322172084, 114.141187917)[0], engine.gpsLocation.getHkE(), 0);
        // a platform fix now reaches the listener twice: through the indoor manager and through GPS
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.28);
        fix.setLongitude(114.16);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(system).simulateLocation(fix);
        // The test only ends once both sources have reported, whichever order they arrive in.
        waitFor(() -> sources.contains(Source.LocationEngine) && sources.contains(Source.GPS));
    }

    @Test
    public void locationZoneAndHeadingReachTheirListenersOnce() {
        MeldeliaLocationManager manager = MeldeliaLocationManager.getInstance(app);
        List<Location> locations = new ArrayList<>();
        List<String> zones = new ArrayList<>();
        List<Double> headings = new ArrayList<>();
        // Every call is checked to come from the engine. An assertion failing inside the listener
        // fails the test.
        manager.setLocationListener((location, gps, source) -> {
            assertEquals(Source.LocationEngine, source);
            locations.add(location);
        });
        manager.setLocationZoneListener(new MeldeliaLocationZoneCallback() {
            @Override
            public void onZoneIn(String id, String name) {
                zones.add("in " + id + " " + name);
            }

            @Override
            public void onZoneOut(String id, String name) {
                zones.add("out " + id + " " + name);
            }
        });
        manager.setMeldeliaLocationDirectionCallback(headings::add);
        manager.enableHK80(true);
        MeldeliaLocationEngine engine = manager.locationSession;
        // Wires the engine to the manager by hand, without starting the service, so each engine
        // callback below reaches the listeners at once.
        engine.listener = manager;

        // The seventh argument comes back as floor level 2. With HK80 on, the grid easting and
        // northing equal the conversion of the latitude and longitude.
        engine.onLocationChanged(new LCLocation(3f, 0, 0f, 22.322172084, 114.141187917, 0.9f, 2, true, true, null, "lc", 0L));
        assertEquals(1, locations.size());
        assertEquals(2, locations.get(0).getFloorLevel());
        double[] grid = Conversions.toHkGrid(22.322172084, 114.141187917);
        assertEquals(grid[0], locations.get(0).getHkE(), 0);
        assertEquals(grid[1], locations.get(0).getHkN(), 0);

        ArrayList<LCGeofence> hall = new ArrayList<>(Collections.singletonList(new LCGeofence.Builder().withId("g1").withName("Hall").build()));
        // Type 1 is delivered as onZoneIn and type 16 as onZoneOut, each with the geofence's id
        // and name.
        engine.onGeofencesTriggered(new LCGeofenceEvent(hall, 1));
        engine.onGeofencesTriggered(new LCGeofenceEvent(hall, 16));
        assertEquals(List.of("in g1 Hall", "out g1 Hall"), zones);

        engine.onHeadingChanged(0L, 90.0);
        assertEquals(List.of(90.0), headings);
        // Each callback also posts one bus event, in the same order: enter, exit, direction.
        assertEquals(3, events.size());
        assertTrue(((GeofenceEvent) events.get(0)).isEnter());
        assertFalse(((GeofenceEvent) events.get(1)).isEnter());
        // The heading is stored as a float. 90.0 converts exactly, so the delta is 0.
        assertEquals(90f, ((DirectionEvent) events.get(2)).getDirection(), 0);
    }

    @Test
    public void aLocationAfterTheFloorPlansExitIsOutdoors() {
        MeldeliaLocationEngine engine = MeldeliaLocationManager.getInstance(app).locationSession;
        LCFloorPlan floor = new LCFloorPlan("f1", "1F", 1, null, null);
        LCLocation fix = new LCLocation(3f, 0, 0f, 22.3, 114.18, 0.9f, 1, true, true, null, "lc", 0L);
        // the indoor manager makes a new region object for each enter and each exit
        engine.onEnterRegion(new LCRegion(1, 1L, "site", "Site", null, floor));
        // The same LCLocation is sent before and after the exit, so only the region state in
        // between decides isOutDoor.
        engine.onLocationChanged(fix);
        assertFalse(engine.location.isOutDoor());
        engine.onExitRegion(new LCRegion(1, 2L, "site", "Site", null, floor));
        engine.onLocationChanged(fix);
        assertTrue(engine.location.isOutDoor());
    }

    @Test
    public void theBatterySettingReachesThePermissionScreenAndStopEndsTheUpdates() {
        // With Bluetooth granted, starting the service skips BluetoothPermissionActivity and goes
        // straight to PermissionRequest.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        MeldeliaLocationManager manager = MeldeliaLocationManager.getInstance(app);
        List<Double> headings = new ArrayList<>();
        manager.setMeldeliaLocationDirectionCallback(headings::add);
        manager.setEnableBatteryPermission(false);
        // behind the licence, as after onPassValidation and the service config
        manager.passedValidation = true;
        manager.locationSession.indoorEnabled = true;
        manager.startLocationService();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequest.class.getName(), screen.getComponent().getClassName());
        // The extra defaults to true here, so reading false proves the setting from
        // setEnableBatteryPermission was carried through.
        assertFalse(screen.getBooleanExtra("IS_ENABLE_BATTERY_PERMISSION", true));

        // Stopping detaches the manager from the engine, so the heading sent next reaches no
        // callback.
        manager.stopLocationService();
        assertNull(manager.locationSession.listener);
        manager.locationSession.onHeadingChanged(0L, 45.0);
        assertEquals(0, headings.size());
    }
}
