/*
 * Builds the trilateration adapter from the shipped configuration and feeds it ranged beacons,
 * with RSSIs worked out from a chosen pixel, one tick at a time. Each tick delivers the ranging
 * result and advances the main looper by one second. The first tick gives no location, and a floor
 * change is reported only after the new floor has won repeatedly. A rotation vector sensor is
 * added so a sensor event can drive the heading.
 */
package com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.zenmeria.syvolor.locationsdk.LocationListener;
import com.zenmeria.syvolor.locationsdk.LocationManager;
import com.zenmeria.syvolor.locationsdk.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * The shipped configuration: floors G and 1, beacons (major 1) of minors 1-3 on G at (400,400),
 * (500,400), (400,500) and of minors 11-13 on floor 1 at (600,600), (650,600), (600,650), ten
 * pixels a metre.
 */
@RunWith(RobolectricTestRunner.class)
public class TrilaterationAdapterTest {
    private static final UUID SITE = UUID.fromString("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6");
    private static final int TX_POWER = -59;

    private final Application context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final List<Location> locations = new ArrayList<>();
    private final List<Double> headings = new ArrayList<>();
    private TrilaterationAdapter adapter;

    @Before
    public void startFromTheConfiguration() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // Adds the rotation vector sensor that the heading test sends its event through.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        // free-space path loss, as the scanner's distance model would give
        Beacon.setDistanceCalculator((txPower, rssi) -> Math.pow(10, (txPower - rssi) / 20.0));

        // Updates go through the LocationManager that wraps this adapter; the test keeps only the
        // adapter and reaches the manager through it.
        adapter = TrilaterationData.fromConfigFile(context).createTrilaterationAdapter(context);
        LocationManager manager = new LocationManager(adapter, context);
        manager.setListener(new LocationListener() {
            public void onLocationUpdate(LocationManager locationManager, Location location) {
                locations.add(location);
            }

            public void onEnterGeofence(LocationManager locationManager, ArrayList<String> geofenceNameList) {
            }

            public void onExitGeofence(LocationManager locationManager, ArrayList<String> geofenceNameList) {
            }

            public void onUpdateHeading(LocationManager locationManager, double heading) {
                headings.add(heading);
            }

            public void onStatusChange(LocationManager locationManager, int status) {
            }

            public void onOrientationChange(LocationManager locationManager, double degrees, double pitch, double roll, double translation) {
            }
        });
        manager.startLocationUpdate();
    }

    @After
    public void stop() {
        // AltBeacon's manager is one for the process: its site's region is ranged no longer
        adapter.locationManager.stopLocationUpdate();
    }

    /** Ranges the beacons of these minors as heard from the pixel (x, y), then lets one tick pass. */
    private void tick(double x, double y, int... minors) {
        List<Beacon> ranged = new ArrayList<>();
        for (int minor : minors) {
            // Index in the configured list: minors 1–3 map to 0–2 and minors 11–13 to 3–5 (11 − 8
            // = 3).
            PositionBeacon placed = adapter.getPositioningBeacons().get(minor < 10 ? minor - 1 : minor - 8);
            // Pixel distance divided by ten pixels a metre.
            double metres = Math.hypot(placed.getX() - x, placed.getY() - y) / 10;
            ranged.add(new Beacon.Builder().setIdentifiers(Arrays.asList(Identifier.fromUuid(SITE), Identifier.fromInt(1),
                    Identifier.fromInt(minor))).setTxPower(TX_POWER).setRssi((int) Math.round(TX_POWER - 20 * Math.log10(metres))).build());
        }
        adapter.getBeaconManager().didRangeBeaconsInRegion(ranged, new Region(SITE.toString(), Identifier.fromUuid(SITE), null, null));
        // One second of main looper time makes one tick.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void beaconSignalsGiveASolvedPositionOnTheVotedFloorAndTheSensorGivesTheHeading() {
        tick(440, 440, 1, 2, 3);
        // One tick is not enough for a first location.
        assertTrue(locations.isEmpty());
        tick(440, 440, 1, 2, 3);

        assertEquals(1, locations.size());
        TrilaterationLocation location = (TrilaterationLocation) locations.get(0);
        assertEquals("G", location.getFloor().getIdentifier());
        assertEquals(0, location.getDeviceType());
        // The solved point lies within 5 pixels of where the signals were worked out from.
        assertEquals(440, location.getX(), 5);
        assertEquals(440, location.getY(), 5);
        // y = 440 sits 0.56 of the way up a latitude span of 0.0009 from 22.3, and x = 440 sits
        // 0.44 of a longitude span of 0.00097 from 114.171.
        assertEquals(22.3 + 0.0009 * 0.56, location.getCoordinate().getLatitude(), 0.000005);
        assertEquals(114.171 + 0.00097 * 0.44, location.getCoordinate().getLongitude(), 0.000005);

        // lying flat, turned a quarter to the left
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[]{0, 0, (float) Math.sqrt(0.5), (float) Math.sqrt(0.5)}).build());
        // The quaternion (0, 0, √0.5, √0.5) is a 90° turn about the vertical axis, and it comes
        // out as heading 270.
        assertEquals(270, headings.get(0), 0.01);
    }

    @Test
    public void aTickAfterTheListenerIsSetToNullReachesNoListener() {
        tick(440, 440, 1, 2, 3);
        // Cleared after the first tick, which gives no location anyway, so the second tick's
        // location finds no listener.
        adapter.locationManager.setListener(null);
        tick(440, 440, 1, 2, 3);
        assertTrue(locations.isEmpty());
    }

    @Test
    public void theNearerFloorWinsOnlyAfterItRepeatsForThirteenTicks() {
        tick(440, 440, 1, 2, 3);
        tick(440, 440, 1, 2, 3);
        for (int i = 0; i < 12; i++) {
            // Twelve ticks heard from near the floor-1 beacons still leave every location on G.
            tick(620, 620, 11, 12, 13);
        }
        for (Location location : locations) {
            assertEquals("G", location.getFloor().getIdentifier());
        }

        // The thirteenth tick makes floor 1 win.
        tick(620, 620, 11, 12, 13);
        Location last = locations.get(locations.size() - 1);
        assertEquals("1", last.getFloor().getIdentifier());
        // Locations kept coming during the twelve ticks, not only at the switch.
        assertTrue(locations.size() > 2);
    }
}
