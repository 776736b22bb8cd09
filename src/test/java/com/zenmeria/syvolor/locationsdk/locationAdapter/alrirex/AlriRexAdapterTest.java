/*
 * Runs the AlriRex location adapter behind a LocationManager, pushing regions, locations, headings
 * and geofence events through the SDK's IALocationManager and checking what the listener receives.
 * A 1000 by 1000 ground floor and one lift beacon on it are configured. While that beacon is heard
 * close by, incoming locations are replaced by the beacon's own position; after its signal times
 * out, live positions return. Stopping updates ends beacon ranging, reporting and any pending work
 * on the main looper.
 */
package com.zenmeria.syvolor.locationsdk.locationAdapter.alrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.alrirex.android.sdk.IAGeofence;
import com.alrirex.android.sdk.IAGeofenceEvent;
import com.alrirex.android.sdk.IALocation;
import com.alrirex.android.sdk.IALocationManager;
import com.alrirex.android.sdk.IARegion;
import com.alrirex.android.sdk.resources.IAFloorPlan;
import com.alrirex.android.sdk.resources.IALatLng;
import com.zenmeria.syvolor.beaconsdk.BeaconManager;
import com.zenmeria.syvolor.locationsdk.LocationListener;
import com.zenmeria.syvolor.locationsdk.LocationManager;
import com.zenmeria.syvolor.locationsdk.location.LatLng;
import com.zenmeria.syvolor.locationsdk.location.Location;
import com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration.FloorPlan;
import com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration.PositionBeacon;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlriRexAdapterTest {
    private static final UUID SITE = UUID.fromString("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6");

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Records locations, heading values and enter or exit strings, in arrival order.
     */
    private final List<Object> heard = new ArrayList<>();

    private final LocationListener listener = new LocationListener() {
        public void onLocationUpdate(LocationManager locationManager, Location location) {
            heard.add(location);
        }

        public void onEnterGeofence(LocationManager locationManager, ArrayList<String> geofenceNameList) {
            heard.add("enter " + geofenceNameList);
        }

        public void onExitGeofence(LocationManager locationManager, ArrayList<String> geofenceNameList) {
            heard.add("exit " + geofenceNameList);
        }

        public void onUpdateHeading(LocationManager locationManager, double heading) {
            heard.add(heading);
        }

        public void onStatusChange(LocationManager locationManager, int status) {
        }

        public void onOrientationChange(LocationManager locationManager, double degrees, double pitch, double roll, double translation) {
        }
    };

    private static IALocation fix(double lat, double lng) {
        // The 0.9f here is the certainty read back from the reported location.
        return new IALocation(lat, lng, 3f, 0, 0f, 0, 0.9f, null, 0);
    }

    @Test
    public void fixesGeofencesAndHeadingReachTheListenerAndANearLiftBeaconSnapsUntilItTimesOut() throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // Distance in metres is 10^((txPower − rssi) / 20), so equal txPower and RSSI mean 1 m.
        Beacon.setDistanceCalculator((txPower, rssi) -> Math.pow(10, (txPower - rssi) / 20.0));
        // Floor G is 1000 × 1000 pixels, spanning latitudes 22.3 to 22.3009 and longitudes 114.171
        // to 114.17197.
        FloorPlan ground = new FloorPlan("G", "Ground floor", 1000, 1000, 0, 0, new LatLng(22.3009, 114.17197),
                new LatLng(22.3, 114.171), 10);
        // The lift beacon's ID 65540 is major 1, minor 4 (1 × 65536 + 4), placed at pixel (300,
        // 300) on G.
        PositionBeacon lift = new PositionBeacon(65540, "G", 300, 300, SITE.toString(), PositionBeacon.POSITION_BEACON_TYPE_LIFT,
                PositionBeacon.DECODER_TYPE_DEFAULT_DECODER, 2);
        AlriRexAdapter adapter = new AlriRexAdapter(context, Collections.singletonList(lift), Collections.singletonList(ground),
                "", new ArrayList<>(), "key", "secret");
        LocationManager manager = new LocationManager(adapter, context);
        manager.setListener(listener);
        manager.startLocationUpdate();
        // Regions, locations and headings are delivered by hand through the adapter's
        // IALocationManager.
        IALocationManager alrirex = adapter.getIaLocationManager();
        assertEquals("key", alrirex.apiKey);

        IAFloorPlan plan = new IAFloorPlan("fp", "G", null, 0, 1000, 1000, 100, 100, 0, null, new IALatLng(22.3009, 114.171),
                new IALatLng(22.3, 114.171), new IALatLng(22.3009, 114.17197), new IALatLng(22.3, 114.17197));
        // Entering the floor plan comes before the first location, which is then mapped onto that
        // plan.
        alrirex.deliverRegion(new IARegion(IARegion.TYPE_FLOOR_PLAN, 0, "fp", "G", null, plan), true);
        // 22.30045 and 114.171485 are the midpoints of both spans, so the point comes out near
        // (500, 500).
        alrirex.deliverLocation(fix(22.30045, 114.171485));
        alrirex.deliverHeading(0, 45);
        adapter.onGeofencesTriggered(new IAGeofenceEvent(1, Collections.singletonList(new IAGeofence("shop"))));
        // Event type 1 is reported as an enter and 16 as an exit, each with the geofence name.
        adapter.onGeofencesTriggered(new IAGeofenceEvent(16, Collections.singletonList(new IAGeofence("shop"))));

        AlriRexLocation located = (AlriRexLocation) heard.get(0);
        assertEquals(22.30045, located.getCoordinate().getLatitude(), 1e-9);
        assertEquals(500, located.getPoint().x, 0.5);
        assertEquals(500, located.getPoint().y, 0.5);
        assertEquals("0", located.getFloor().getIdentifier());
        assertEquals(0.9f, located.getCertainty(), 0);
        assertFalse(located.isOutdoorLocation());
        assertEquals(Arrays.asList(45.0, "enter [shop]", "exit [shop]"), heard.subList(1, 4));

        // the lift beacon heard from a metre away
        Field field = AlriRexAdapter.class.getDeclaredField("beaconManager");
        field.setAccessible(true);
        BeaconManager beacons = (BeaconManager) field.get(adapter);
        beacons.didRangeBeaconsInRegion(Collections.singletonList(new Beacon.Builder().setIdentifiers(Arrays.asList(
                Identifier.fromUuid(SITE), Identifier.fromInt(1), Identifier.fromInt(4))).setTxPower(-59).setRssi(-59).build()),
                new Region(SITE.toString(), Identifier.fromUuid(SITE), null, null));
        // One second on the main looper lets the ranged beacon be processed before the next
        // location arrives.
        shadowMainLooper().idleFor(1, TimeUnit.SECONDS);
        alrirex.deliverLocation(fix(22.30045, 114.171485));
        // The same location now reports the lift's position, with device type 1 and no floor.
        AlriRexLocation snapped = (AlriRexLocation) heard.get(4);
        assertEquals(300, snapped.getPoint().x, 0);
        assertEquals(300, snapped.getPoint().y, 0);
        assertEquals(1, snapped.getDeviceType());
        assertNull(snapped.getFloor());

        // once the beacon's signal has timed out, the live position is back
        shadowMainLooper().idleFor(6, TimeUnit.SECONDS);
        // Seven seconds in all have passed since the beacon was ranged.
        alrirex.deliverLocation(fix(22.30045, 114.171485));
        AlriRexLocation live = (AlriRexLocation) heard.get(5);
        assertEquals(500, live.getPoint().x, 0.5);
        assertEquals(0, live.getDeviceType());

        manager.stopLocationUpdate();
        // Stopping ends ranging of the site region, and later locations reach no listener.
        assertTrue(beacons.getAltbeaconManager().getRangedRegions().isEmpty());
        alrirex.deliverLocation(fix(22.30045, 114.171485));
        assertEquals(6, heard.size());
        shadowMainLooper().idleFor(10, TimeUnit.SECONDS);
        // ZERO means no task is left on the main looper after ten idle seconds.
        assertEquals(Duration.ZERO, shadowMainLooper().getNextScheduledTaskTime());
    }
}
