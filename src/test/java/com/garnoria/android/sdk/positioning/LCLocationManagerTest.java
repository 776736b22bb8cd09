/*
 * Robolectric tests for LCLocationManager as an app uses it: creation, licence handling, location
 * and region delivery, engine switching, headings, trace files and the value types LCLocation and
 * LCGeofence. Tests that need a passing licence call the private handleLicenseResponse by
 * reflection. They feed the SDK platform fixes, Wi-Fi scans, BLE results and sensor events through
 * Robolectric shadows. Because the SDK works on its own threads, results are polled with await,
 * which advances the main looper. Listener output is collected in thread-safe lists, and the
 * broadcast list is read under its lock. Process-wide objects (GoogleApiManager, the beacon
 * scanner, static Settings flags) are reset by the tests that depend on them.
 */
package com.garnoria.android.sdk.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import com.alrirex.android.sdk.IALocation;
import com.alrirex.android.sdk.IALocationManager;
import com.alrirex.android.sdk.IARegion;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Beacon.ABeaconScanner;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Geoloc.GoogleApiManager;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLogger;
import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock.TraceLoggerJNI;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Settings;
import com.garnoria.android.sdk.positioning.internal.survey.data.APIResponse;
import com.garnoria.android.sdk.positioning.internal.survey.data.LicenseResponse;
import com.garnoria.android.sdk.positioning.internal.survey.service.GarnoriaStandIn;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;

import retrofit2.Response;

/**
 * The manager as the app calls it, with the stand-in Garnoria server (which refuses the licence)
 * and the engine stand-ins. Tests behind the licence hand the manager a passing licence response.
 */
@RunWith(RobolectricTestRunner.class)
public class LCLocationManagerTest {
    /**
     * Centred exactly where enterTwoFloors places its fix, with a radius of 200.
     */
    private static final String TWO_FLOORS = venue("two_floors", 22.3005, 114.1705, 200);
    /**
     * Action broadcast when the engine switches; its "engineType" extra is "LC" or "IA" in these
     * tests.
     */
    private static final String SWITCH = "com.garnoria.android.sdk.positioning.debug.engine.switch";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Listeners run on SDK threads while the test thread reads, so these lists are copy-on-write.
     */
    private final List<LCLocation> locations = new CopyOnWriteArrayList<>();
    private final List<String> regions = new CopyOnWriteArrayList<>();
    private final LCLocationListener locationListener = new LCLocationListener() {
        @Override
        public void onLocationChanged(LCLocation location) {
            locations.add(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    /**
     * Records entries such as "enter 2 two_floors" or "exit 1 F1", built by describe.
     */
    private final LCRegion.Listener regionListener = new LCRegion.Listener() {
        @Override
        public void onEnterRegion(LCRegion region) {
            regions.add("enter " + describe(region));
        }

        @Override
        public void onExitRegion(LCRegion region) {
            regions.add("exit " + describe(region));
        }
    };
    private LCLocationManager manager;

    @Before
    public void setUp() {
        // Reading SERVER initializes its class, and fails early if it is null, before any manager
        // is created.
        assertNotNull(GarnoriaStandIn.SERVER);
        // the Google fix manager is one for the process: the engine sets it up again, on this
        // test's location manager
        GoogleApiManager.getInstance().initialized = false;
        // Granted up front so the SDK's location, Wi-Fi and BLE calls are not refused by a
        // permission check.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.INTERNET,
                Manifest.permission.BLUETOOTH_SCAN);
    }

    @After
    public void tearDown() {
        // Stops a manager's listeners and threads from running on into the next test; manager is
        // null when a test failed before create.
        if (manager != null) manager.destroy();
    }

    private static String venue(String id, double lat, double lng, double radius) {
        // E.g. venue("one_floor", 22.3105, 114.1805, 200) gives
        // {"id":"one_floor","name":"one_floor","center":{"lat":22.3105,"lng":114.1805},"radius":200.0}.
        return "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"center\":{\"lat\":" + lat + ",\"lng\":" + lng + "},\"radius\":" + radius + "}";
    }

    private static String describe(LCRegion region) {
        // The region type, then the floor plan's id if it has one, else the region's own id: "2
        // two_floors" for a venue, "1 F1" for a floor.
        return region.getType() + " " + (region.getFloorPlan() != null ? region.getFloorPlan().getId() : region.getId());
    }

    private void create(Bundle extras) {
        // The key is always put in, so callers pass only other extras, and a value already under
        // this name is overwritten.
        extras.putString(LCLocationManager.EXTRA_API_KEY, "test-key");
        manager = LCLocationManager.create(context, extras);
    }

    /** What a passing licence check hands the manager. */
    private void passLicence(String traceId, String... venues) throws Exception {
        // config is a JSON string nested in the JSON, and the venue objects are joined by commas
        // into one array.
        String json = "{\"data\":{\"traceId\":\"" + traceId + "\",\"config\":\"{}\",\"venues\":[" + String.join(",", venues) + "]}}";
        APIResponse<LicenseResponse> body = new Gson().fromJson(json, new TypeToken<APIResponse<LicenseResponse>>() {}.getType());
        // getDeclaredMethod on the runtime class finds handleLicenseResponse only if that class
        // itself declares it; setAccessible lets a private method be invoked.
        Method handle = manager.getClass().getDeclaredMethod("handleLicenseResponse", Response.class);
        handle.setAccessible(true);
        handle.invoke(manager, Response.success(body));
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Accuracy 5 m, and both the wall time and elapsed-realtime stamps are now, so the fix
        // counts as current on either clock.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The access points the next Wi-Fi scans hear, each "bssid=rssi". */
    private void hear(String... bssidLevels) {
        List<ScanResult> results = new ArrayList<>();
        for (String bssidLevel : bssidLevels) {
            String[] f = bssidLevel.split("=");
            // Each entry splits at "=": "02:00:00:00:00:01=-45" gives that BSSID at level -45 on
            // 2412 MHz.
            ScanResult result = ShadowScanResult.newInstance("net", f[0], "[ESS]", Integer.parseInt(f[1]), 2412);
            // ScanResult.timestamp is in microseconds since boot; setting it to now keeps the
            // result from looking stale.
            result.timestamp = SystemClock.elapsedRealtime() * 1000;
            results.add(result);
        }
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    /** Runs the main looper while the SDK's other threads work, until condition holds. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds, each advancing the main looper 100 ms and sleeping 10 ms of real
        // time for the other threads: about 30 s of looper time at most.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Checked once more after the loop, so the caller's assert reports whether the condition
        // held at the end.
        return condition.getAsBoolean();
    }

    private boolean broadcast(String action, String extra, String value) {
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        // the SDK's threads broadcast too: the list is read under its lock
        synchronized (sent) {
            // Both the action and the extra's exact value must match; calling equals on value
            // means an intent without the extra simply fails to match.
            return sent.stream().anyMatch(intent -> action.equals(intent.getAction()) && value.equals(intent.getStringExtra(extra)));
        }
    }

    private Optional<LCLocation> last(String provider) {
        // The reduce keeps the later element each time, so the result is the most recent fix from
        // that provider, or empty.
        return locations.stream().filter(l -> provider.equals(l.provider)).reduce((first, second) -> second);
    }

    /** Behind the licence (with other venues): a fix at the venue's centre starts its site and its engine. */
    private void enterTwoFloors(String traceId, String... otherVenues) throws Exception {
        create(new Bundle());
        // TWO_FLOORS comes first, and the other venues follow in the order given.
        List<String> venues = new ArrayList<>(List.of(TWO_FLOORS));
        venues.addAll(List.of(otherVenues));
        passLicence(traceId, venues.toArray(new String[0]));
        // Both listeners are registered before the fix, so the venue's entry events and first
        // engine fixes are caught.
        manager.registerRegionListener(regionListener);
        manager.requestLocationUpdates(LCLocationRequest.create(), locationListener);
        fix(22.3005, 114.1705);
        // The fix at the venue's centre must lead to an "LC" switch broadcast.
        assertTrue(await(() -> broadcast(SWITCH, "engineType", "LC")));
        // the venue's region, entered once its package is in
        assertTrue(await(() -> !regions.isEmpty()));
    }

    @Test
    public void creatingKeepsTheKeyAndADeviceIdAndTheLicenceIsRefused() throws Exception {
        create(new Bundle());
        // The manager keeps its settings in this SharedPreferences file.
        SharedPreferences prefs = context.getSharedPreferences("com.garnoria.android.sdk.positioning", Context.MODE_PRIVATE);
        assertEquals("test-key", prefs.getString("com.garnoria.sdk.apiKey", null));
        String deviceId = prefs.getString("SdkDeviceId", null);
        assertNotNull(deviceId);
        String refused = context.getString(R.string.error_message_license_check_failed);
        // The refusal is seen only as a debug message broadcast carrying the licence-failure
        // string.
        assertTrue(await(() -> broadcast("com.garnoria.android.sdk.positioning.debug.message", "message", refused)));

        // refused: no venue, so a fix anywhere switches no engine
        manager.requestLocationUpdates(LCLocationRequest.create(), locationListener);
        fix(22.3005, 114.1705);
        // Platform fixes still reach the listener after a refusal, which shows the fix was handled
        // yet switched no engine.
        assertTrue(await(() -> !locations.isEmpty()));
        assertFalse(broadcast(SWITCH, "engineType", "LC"));

        manager.destroy();
        create(new Bundle());
        // A second manager reuses the stored device id rather than making a new one.
        assertEquals(deviceId, prefs.getString("SdkDeviceId", null));
    }

    @Test
    public void platformFixesReachEachListenerUntilTheLastIsRemoved() throws Exception {
        List<LCLocation> other = new CopyOnWriteArrayList<>();
        LCLocationListener second = new LCLocationListener() {
            @Override
            public void onLocationChanged(LCLocation location) {
                other.add(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        create(new Bundle());
        manager.requestLocationUpdates(LCLocationRequest.create(), locationListener);
        manager.requestLocationUpdates(LCLocationRequest.create(), second);
        fix(22.28, 114.16);
        assertTrue(await(() -> !locations.isEmpty() && !other.isEmpty()));
        assertEquals(22.28, locations.get(0).getLatitude(), 1e-9);
        assertEquals(114.16, other.get(0).getLongitude(), 1e-9);
        // A platform fix carries no floor.
        assertFalse(locations.get(0).hasFloorLevel());

        manager.removeLocationUpdates(locationListener);
        // updates come at most once a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fix(22.29, 114.16);
        assertTrue(await(() -> other.size() == 2));
        manager.removeLocationUpdates(second);
        LocationManager platform = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Removing the last listener takes the SDK's GPS request off the platform.
        assertTrue(shadowOf(platform).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fix(22.30, 114.16);
        shadowOf(Looper.getMainLooper()).idle();
        // The first listener got only the first fix, and the second got nothing after its removal.
        assertEquals(1, locations.size());
        assertEquals(2, other.size());
    }

    @Test
    public void theEngineLocatesTheDeviceOnTheSiteItLoadedAndLeavingTheSiteExitsIt() throws Exception {
        // These two access points make the engine place the device at F1's reference point.
        hear("02:00:00:00:00:01=-45", "02:00:00:00:00:02=-70");
        enterTwoFloors("trace-site");
        assertTrue(await(() -> last("LC").isPresent()));
        LCLocation located = last("LC").get();
        // the F1 reference point (20, 20) in WGS84
        assertEquals(22.3002, located.getLatitude(), 1e-9);
        assertEquals(114.1702, located.getLongitude(), 1e-9);
        assertEquals(0, located.getFloorLevel());
        assertEquals(1f, located.getFloorCertainty(), 0);
        assertEquals("f1", located.getRegion().getFloorPlan().getId());
        // The venue region (type 2) is entered before its floor plan (type 1).
        assertEquals(List.of("enter 2 two_floors", "enter 1 F1"), regions);

        // the next scan matches F2's (80, 80): half of the last 3 s were on F2
        hear("02:00:00:00:00:03=-60", "02:00:00:00:00:04=-50");
        assertTrue(await(() -> last("LC").get().getFloorLevel() == 1));
        assertEquals(22.3008, last("LC").get().getLatitude(), 1e-9);
        assertEquals(0.5f, last("LC").get().getFloorCertainty(), 0);

        // far from every venue: the site is left 5 s later
        fix(22.28, 114.16);
        // 4.9 s is short of the 5 s delay, so no EXIT may be in the trace yet; commit writes the
        // logged rows before switching reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        TraceLoggerJNI.getInstance().commit();
        assertTrue(switching().stream().noneMatch(line -> line.startsWith("EXIT")));
        // Further rounds pass the 5 s mark, and the exit row must appear with the venue id in both
        // columns.
        assertTrue(await(() -> {
            TraceLoggerJNI.getInstance().commit();
            return switching().contains("EXIT,two_floors,two_floors");
        }));
    }

    @Test
    public void theBeaconsOfAnotherVenueHeardOnASiteSwitchToThatVenue() throws Exception {
        BluetoothAdapter bluetooth = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bluetooth).setEnabled(true);
        // the beacon scanner is one for the process: the manager sets it up again, on this test's Bluetooth
        ABeaconScanner.Create(context).initialized = false;
        UUID uuid = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
        // replaceFirst drops the closing brace and appends a beacons array; the id is the
        // upper-case UUID with 1 and 2, the same numbers as the two shorts in the advertisement
        // below, and thres is -80.
        enterTwoFloors("trace-beacon", venue("ia_venue", 22.3, 114.2, 100).replaceFirst("}$",
                ",\"beacons\":[{\"id\":\"" + uuid.toString().toUpperCase(Locale.ROOT) + ",1,2\",\"thres\":-80}]}"));

        // an iBeacon advertisement of the other venue, 3 km away: flags, then Apple's iBeacon data
        ByteBuffer advertisement = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) 1).putShort((short) 2).put((byte) -59);
        // RSSI -60, above that venue's -80 threshold.
        android.bluetooth.le.ScanResult heard = new android.bluetooth.le.ScanResult(bluetooth.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(advertisement.array()), -60, SystemClock.elapsedRealtimeNanos());
        // heard in each scan window until that venue's package has switched the engine
        assertTrue(await(() -> {
            // Each round hands the result to every callback the scanner holds at that moment, so a
            // scan started later is fed as well.
            for (ScanCallback scan : shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks()) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, heard);
            }
            return broadcast(SWITCH, "engineType", "IA");
        }));
    }

    @Test
    public void aFixInTheEntranceTurnsTheEngineOutdoorsWherePlatformFixesLeaveTheFloorPlan() throws Exception {
        hear("02:00:00:00:00:01=-45", "02:00:00:00:00:02=-70");
        enterTwoFloors("trace-outdoor");
        // The device must be on F1 before the entrance scan is heard.
        assertTrue(await(() -> regions.contains("enter 1 F1")));
        // F1's (5, 50): in its switch zone and outside the site's polygon
        hear("02:00:00:00:00:05=-40");
        assertTrue(await(() -> {
            // A fresh fix is sent each round until F1 is left.
            fix(22.3004, 114.1704);
            return regions.contains("exit 1 F1");
        }));
        LCLocation outdoors = last("LC").get();
        // The output is then the platform fix's position, with no floor.
        assertEquals(22.3004, outdoors.getLatitude(), 1e-9);
        assertFalse(outdoors.hasFloorLevel());
    }

    @Test
    public void aFixInTheAtriumInsideTheSitePolygonStaysIndoors() throws Exception {
        // F1's (80, 50): in its atrium's switch zone and inside the site's polygon
        hear("02:00:00:00:00:06=-40");
        enterTwoFloors("trace-atrium");
        assertTrue(await(() -> last("LC").isPresent()));
        // 114.1708 is the atrium's longitude, and floor 0 shows the device was kept indoors on F1.
        assertEquals(114.1708, last("LC").get().getLongitude(), 1e-9);
        assertEquals(0, last("LC").get().getFloorLevel());
    }

    @Test
    public void aSiteWithoutPathFindingAfterOneWithSwitchPointsLocatesTheDevice() throws Exception {
        hear("02:00:00:00:00:01=-45", "02:00:00:00:00:02=-70");
        // the two-floor site's lift and escalator both stand on F1, a floor the next site lacks
        enterTwoFloors("trace-next", venue("one_floor", 22.3105, 114.1805, 200));
        // updates come at most once a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fix(22.3105, 114.1805);
        // the one-floor site's (30, 30) on G
        assertTrue(await(() -> last("LC").filter(l -> Math.abs(l.getLatitude() - 22.3103) < 1e-9).isPresent()));
        // The fix lies on the one-floor site's floor plan "g".
        assertEquals("g", last("LC").get().getRegion().getFloorPlan().getId());
    }

    @Test
    public void aSiteWithWifiInferenceSendsTheScanAndTheFloorItAnswersReachesTheEngineAndTheTrace() throws Exception {
        // A static flag: reset in finally so no other test runs with it on.
        Settings.Site.enableFisone = true;
        try {
            // These access points match F2, so the floors answered from the scan are F2.
            hear("02:00:00:00:00:03=-60", "02:00:00:00:00:04=-50");
            enterTwoFloors("trace-fisone");
            assertTrue(await(() -> answeredF2() >= 1));
            // the engine takes the answered floor once two answers in a row agree, and scans go
            // out at most every 5 s of the wall clock
            Thread.sleep(5000);
            assertTrue(await(() -> answeredF2() >= 2));
            // the inferred floor holds the engine on F2 although the next scan matches F1: the fix
            // is F2's (20, 20)
            hear("02:00:00:00:00:01=-45", "02:00:00:00:00:02=-70");
            assertTrue(await(() -> last("LC").isPresent() && Math.abs(last("LC").get().getLatitude() - 22.3002) < 1e-9));
            assertEquals(1, last("LC").get().getFloorLevel());
        } finally {
            Settings.Site.enableFisone = false;
        }
    }

    /** The inferred floors in the trace that are F2. */
    private long answeredF2() {
        TraceLoggerJNI.getInstance().commit();
        return TraceLoggerJNI.getInstance().readLog("trace-fisone", TraceLogger.Source.FISONE_FLOOR_BY_WIFI).stream()
                .filter(row -> row.contains("F2")).count();
    }

    private List<String> switching() {
        // Drops each row's first three columns and joins the rest with commas, e.g.
        // "EXIT,two_floors,two_floors".
        return TraceLoggerJNI.getInstance().readLog("trace-site", TraceLogger.Source.SITE_SWITCHING).stream()
                .map(row -> String.join(",", row.subList(3, row.size())))
                .collect(Collectors.toList());
    }

    @Test
    public void theEngineHeadingReachesTheListenerInDegreesOnlyWhenItMovesBeyondTheSensitivity() throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // Without a rotation-vector sensor in the manager there would be no events to send.
        shadowOf(sensors).addSensor(rotation);
        enterTwoFloors("trace-heading");
        List<Double> headings = new CopyOnWriteArrayList<>();
        manager.registerOrientationListener(new LCOrientationRequest(10, 10), new LCOrientationListener() {
            @Override
            public void onHeadingChanged(long timestamp, double heading) {
                headings.add(heading);
            }

            @Override
            public void onOrientationChange(long timestamp, double[] quaternion) {
            }
        });
        // 90 is delivered, 95 is only 5 degrees away and is held back, and 120 moves 30 degrees
        // from 90 and is delivered.
        for (double azimuth : new double[]{90, 95, 120}) {
            // a turn about the vertical axis, clockwise by azimuth
            double half = Math.toRadians(-azimuth) / 2;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(rotation)
                    .setValues(new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)})
                    .build());
        }
        assertEquals(2, headings.size());
        assertEquals(90, headings.get(0), 1e-3);
        assertEquals(120, headings.get(1), 1e-3);
    }

    @Test
    public void theIndoorSdkEngineHandsOnItsFixesAndRegions() throws Exception {
        Bundle extras = new Bundle();
        // The key for the indoor SDK goes under its own extra name; create still adds "test-key"
        // for this manager.
        extras.putString("com.alrirex.android.sdk.intent.extras.apiKey", "indoor-key");
        create(extras);
        passLicence("trace-ia", venue("ia_venue", 22.3, 114.2, 100));
        manager.registerRegionListener(regionListener);
        manager.requestLocationUpdates(LCLocationRequest.create(), locationListener);
        fix(22.3, 114.2);
        assertTrue(await(() -> broadcast(SWITCH, "engineType", "IA") && !regions.isEmpty()));
        // The newest live indoor manager is the one created by this test's switch to "IA".
        IALocationManager indoor = IALocationManager.live().get(IALocationManager.live().size() - 1);
        assertEquals("indoor-key", indoor.apiKey);

        IARegion floor = new IARegion(IARegion.TYPE_FLOOR_PLAN, 1L, "fp-1", "Ground", null, null);
        indoor.deliverRegion(floor, true);
        indoor.deliverLocation(new IALocation(22.3001, 114.2001, 3, 0, 45, 2, 0.9f, floor, 1000L));
        indoor.deliverRegion(floor, false);
        // The entries follow the delivery order: venue, then the floor entered, then the floor
        // exited.
        assertEquals(List.of("enter 2 ia_venue", "enter 1 fp-1", "exit 1 fp-1"), regions);
        LCLocation located = last("IA").get();
        assertEquals(22.3001, located.getLatitude(), 1e-9);
        // The floor level and certainty handed over are the indoor fix's, 2 and 0.9.
        assertEquals(2, located.getFloorLevel());
        assertEquals(0.9f, located.getFloorCertainty(), 0);
        assertEquals("fp-1", located.getRegion().getId());
    }

    @Test
    public void lockSetLocationAndDestroyAndTheClosedTraceIsUploaded() throws Exception {
        hear("02:00:00:00:00:01=-45", "02:00:00:00:00:02=-70");
        enterTwoFloors("trace-gt");
        // Locking indoors clears the static supportOutdoorPositioning setting.
        manager.lockIndoors(true);
        assertFalse(Settings.EngineSetting.supportOutdoorPositioning);
        assertTrue(await(() -> last("LC").isPresent()));
        // A position set by the user, with provider "user"; it is written to the trace as ground
        // truth.
        manager.setLocation(new LCLocation(3, 0, 0, 22.3003, 114.1703, 1, 0, true, true, null, "user", 0L));
        manager.removeLocationUpdates(locationListener);
        // Removing the only listener takes the SDK's GPS request off the platform.
        assertTrue(shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // Waits for a file named "..._trace-gt.csv.gz.enc" in the upload folder and reads it
        // decrypted and unzipped.
        String trace = upload("_trace-gt.csv");
        assertTrue(trace.contains("Library Version,1.2.8"));
        // a Wi-Fi row (bssid, ssid, capabilities, level) and the fix as a bluedot row (floor certainty, level, id)
        assertTrue(trace, trace.contains(",1,") && trace.contains(",02:00:00:00:00:01,net,[ESS],-45,"));
        assertTrue(trace, trace.contains(",1004,") && trace.contains(",1.0,0,f1,"));
        // the ground truth, the engine's last fix and no platform fix since the engine started
        assertTrue(trace, trace.contains(",2000,") && trace.contains(",22.300300,114.170300,0,,22.300200,114.170200,0,f1,,,,\n"));

        // Kept so the next create can be shown to return a new instance.
        LCLocationManager destroyed = manager;
        manager.destroy();
        int delivered = locations.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fix(22.3005, 114.1705);
        shadowOf(Looper.getMainLooper()).idle();
        // The fix sent after destroy reached no listener, so the count is unchanged.
        assertEquals(delivered, locations.size());
        create(new Bundle());
        assertNotSame(destroyed, manager);
    }

    @Test
    public void aLocationKeepsItsFloorThroughAParcelAndACopyAndReadsWithoutATime() {
        // Floor certainty 0.9 and level 2, both marked present.
        LCLocation located = new LCLocation(3, 0, 0, 22.3003, 114.1703, 0.9f, 2, true, true, null, "LC", 1000L);
        Parcel parcel = Parcel.obtain();
        located.writeToParcel(parcel, 0);
        // Rewinds the parcel so the creator reads from its start.
        parcel.setDataPosition(0);
        LCLocation received = LCLocation.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(received.hasFloorLevel() && received.hasFloorCertainty());
        assertEquals(2, received.getFloorLevel());

        // a platform fix has no floor, nor has its copy
        assertFalse(LCLocation.from(new Location(LocationManager.GPS_PROVIDER)).newBuilder().build().hasFloorLevel());
        // A default LCLocation has time 0, and its builder copy keeps it.
        assertEquals(0, new LCLocation().newBuilder().build().getTime());
    }

    @Test
    public void aGeofenceIncludesThePointsInsideItsPolygonOnItsFloor() {
        // a triangle of {latitude, longitude} vertices in a fixed-size list, on floor 200
        LCGeofence hall = new LCGeofence.Builder().withFloor(200).withEdges(Arrays.asList(
                new double[]{22.300, 114.170}, new double[]{22.302, 114.170}, new double[]{22.300, 114.172})).build();
        // At (22.3005, 114.1705) the offsets from the right-angle corner sum to 0.001, within the
        // 0.002 legs, so the point is inside.
        assertTrue(hall.isIncluded(22.3005, 114.1705, 200));
        // in its bounding box, beyond the long side
        assertFalse(hall.isIncluded(22.3015, 114.1715, 200));
        // The same inside point on another floor is excluded.
        assertFalse(hall.isIncluded(22.3005, 114.1705, 1));
        assertEquals(3, hall.getEdges().size());
    }

    /** The content of the uploaded trace whose name ends so, decrypted. */
    private String upload(String ending) throws Exception {
        // A one-slot array, since the lambda cannot assign a local variable.
        File[] found = new File[1];
        assertTrue(await(() -> {
            // The folder is walked afresh each round; an error while walking, such as a folder not
            // yet made, counts as not found.
            try (Stream<java.nio.file.Path> files = Files.walk(GarnoriaStandIn.TRACES.toPath())) {
                found[0] = files.map(java.nio.file.Path::toFile).filter(f -> f.getName().endsWith(ending + ".gz.enc")).findFirst().orElse(null);
            } catch (Exception e) {
                return false;
            }
            return found[0] != null;
        }));
        // The file is read back in reverse: AES/CBC with KEY and IV as UTF-8 bytes, then gunzip,
        // as the ".gz.enc" ending orders it.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(GarnoriaStandIn.KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(GarnoriaStandIn.IV.getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = new GZIPInputStream(new CipherInputStream(new FileInputStream(found[0]), cipher))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
