/*
 * Exercises BeaconManager against Robolectric's Bluetooth shadows, feeding ranging results
 * straight into didRangeBeaconsInRegion instead of scanning. A notifier records every ranged
 * beacon, Bluetooth power change and error into one list in arrival order, which the tests compare
 * as a whole. Setup turns Bluetooth LE on before the manager is built, and teardown stops updates
 * so no region stays ranged into the next test. The tests cover starting and stopping, state
 * broadcasts with Bluetooth on or off at start, and the choice of decoder by the region's UUID.
 */
package com.zenmeria.syvolor.beaconsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zenmeria.syvolor.beaconsdk.decoder.BeaconDecodeResultListener;
import com.zenmeria.syvolor.beaconsdk.decoder.BeaconDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BeaconManagerTest {
    private static final UUID SITE = UUID.fromString("11111111-2222-3333-4444-555555555555");
    private static final UUID OTHER = UUID.fromString("66666666-7777-8888-9999-000000000000");

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Holds Beacon objects, Booleans for power changes, BeaconManagerError values and, from the
     * test decoders, strings, all in arrival order.
     */
    private final List<Object> heard = new ArrayList<>();
    private final BeaconManagerNotifier notifier = new BeaconManagerNotifier() {
        public void didRangeBeacons(Collection<Beacon> beacons) {
            heard.addAll(beacons);
        }

        public void didChangeBluetoothPoweredState(boolean bluetoothIsOn) {
            heard.add(bluetoothIsOn);
        }

        public void didError(BeaconManagerError error) {
            heard.add(error);
        }
    };
    private BeaconManager manager;

    @Before
    public void bluetoothLeIsOn() {
        // Both the LE feature and the adapter state are set before the manager is built; the third
        // test then turns the adapter off again.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        manager = new BeaconManager(context);
    }

    @After
    public void stop() {
        manager.stopUpdate();
    }

    /**
     * Builds a raw AltBeacon beacon with identifiers UUID, major and minor; it is package-level so
     * BeaconCacheTest can build its beacons the same way.
     */
    static org.altbeacon.beacon.Beacon beacon(UUID uuid, int major, int minor, int rssi) {
        return new org.altbeacon.beacon.Beacon.Builder().setIdentifiers(Arrays.asList(Identifier.fromUuid(uuid),
                Identifier.fromInt(major), Identifier.fromInt(minor))).setRssi(rssi).build();
    }

    private void sendBluetoothState(int state) {
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Runs the receivers the broadcast queued on the main looper, so the notifier calls have
        // happened before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rangesTheRegionsAndHandsOnTheMonitoredBeaconsUntilStopped() throws InterruptedException {
        // A not-found timeout shorter than the 400 ms sleep below.
        manager.setTimeout(200);
        assertTrue(manager.startUpdate(Collections.singletonList(Identifier.fromUuid(SITE)), notifier));
        // The region expected for a UUID is named by the UUID's string and leaves major and minor
        // open.
        Region region = new Region(Identifier.fromUuid(SITE).toString(), Identifier.fromUuid(SITE), null, null);
        assertEquals(Collections.singleton(region), manager.getAltbeaconManager().getRangedRegions());

        // Only the beacon of the started UUID is handed on; its UID 65538 is major 1 and minor 2
        // as 1 × 65536 + 2.
        manager.didRangeBeaconsInRegion(Arrays.asList(beacon(SITE, 1, 2, -60), beacon(OTHER, 3, 4, -70)), region);
        assertEquals(1, heard.size());
        assertEquals(65538, ((Beacon) heard.get(0)).getUID());
        assertEquals(-60, ((Beacon) heard.get(0)).getRssi());
        // beacons were found, so the not-found timeout never reports
        Thread.sleep(400);
        assertEquals(1, heard.size());

        manager.stopUpdate();
        // Stopping removes the ranged region and unregisters the Bluetooth state receiver, and
        // ranging results that still arrive reach no notifier.
        assertTrue(manager.getAltbeaconManager().getRangedRegions().isEmpty());
        assertTrue(shadowOf(context).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).isEmpty());
        heard.clear();
        manager.didRangeBeaconsInRegion(Collections.singletonList(beacon(SITE, 1, 2, -60)), region);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void bluetoothTurningOffAndOnReachesTheNotifiersWhenStartedWithoutOne() {
        // The notifier is registered apart from startUpdate, so the broadcasts below must reach
        // notifiers added this way.
        manager.addNotifier(notifier);
        assertTrue(manager.startUpdate(Collections.singletonList(Identifier.fromUuid(SITE))));

        sendBluetoothState(BluetoothAdapter.STATE_OFF);
        // Power-off gives the error first and then the state change false; power-on gives only
        // true.
        assertEquals(Arrays.asList(BeaconManagerError.BLUETOOTH_POWER_OFF, false), heard);
        heard.clear();
        sendBluetoothState(BluetoothAdapter.STATE_ON);
        assertEquals(Collections.singletonList(true), heard);
    }

    @Test
    public void startingWithBluetoothOffReportsItRangesOnceItIsOnAndStopsWhileItIsOffAgain() throws InterruptedException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        manager.addNotifier(notifier);

        // With the adapter off, startUpdate returns false, reports the power-off error and ranges
        // nothing yet.
        assertEquals(false, manager.startUpdate(Collections.singletonList(Identifier.fromUuid(SITE))));
        assertEquals(Collections.singletonList(BeaconManagerError.BLUETOOTH_POWER_OFF), heard);
        assertTrue(manager.getAltbeaconManager().getRangedRegions().isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // Threads alive before the broadcast, so the ones it starts can be told apart.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        sendBluetoothState(BluetoothAdapter.STATE_ON);
        // the service connection starts the regions on a thread of its own (the timeout's timer lives on)
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // A join on a thread that does not end would only wait out the whole 5 s limit.
            if (!running.contains(thread) && !thread.getName().startsWith("Timer")) {
                thread.join(5000);
            }
        }
        Region region = new Region(Identifier.fromUuid(SITE).toString(), Identifier.fromUuid(SITE), null, null);
        // Once Bluetooth is back on, the region asked for at start is ranged without calling
        // startUpdate again.
        assertEquals(Collections.singleton(region), manager.getAltbeaconManager().getRangedRegions());

        sendBluetoothState(BluetoothAdapter.STATE_OFF);
        // Stopping while Bluetooth is off still clears the regions and unregisters the receiver.
        manager.stopUpdate();
        assertTrue(manager.getAltbeaconManager().getRangedRegions().isEmpty());
        assertTrue(shadowOf(context).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).isEmpty());
    }

    /** Keeps the beacons of odd minor as valid and decodes them under its name. */
    private BeaconDecoder decoder(String name) {
        // Each beacon this decoder receives is recorded as the name joined with its minor, for
        // example site1, and all of them are passed back to onSuccess.
        return new BeaconDecoder() {
            public void decodeBeacons(Collection<org.altbeacon.beacon.Beacon> beacons, BeaconDecodeResultListener listener) {
                List<Beacon> decoded = new ArrayList<>();
                for (org.altbeacon.beacon.Beacon beacon : beacons) {
                    heard.add(name + beacon.getId3());
                    decoded.add(new Beacon(beacon));
                }
                listener.onSuccess(decoded, Collections.emptyList());
            }

            public boolean isVaildBeacon(org.altbeacon.beacon.Beacon rawBeacon) {
                return rawBeacon.getId3().toInt() % 2 == 1;
            }
        };
    }

    @Test
    public void theRegionsUuidChoosesTheDecoderThenTheGeneralOneThenTheFallback() {
        manager.startUpdate(Arrays.asList(Identifier.fromUuid(SITE), Identifier.fromUuid(OTHER)), notifier);
        Region site = new Region("site", Identifier.fromUuid(SITE), null, null);
        Region other = new Region("other", Identifier.fromUuid(OTHER), null, null);
        List<org.altbeacon.beacon.Beacon> ranged = Arrays.asList(beacon(SITE, 1, 1, -60), beacon(SITE, 1, 2, -60),
                beacon(SITE, 1, 3, -60));

        // With no decoder set, every beacon, the even minor included, comes back as a plain Beacon
        // with its unencrypted UID.
        manager.didRangeBeaconsInRegion(ranged, site);
        assertEquals(Arrays.asList(BeaconHelper.getNonEncryptedUID(1, 1), BeaconHelper.getNonEncryptedUID(1, 2),
                BeaconHelper.getNonEncryptedUID(1, 3)), uids());

        manager.setBeaconDecoder(decoder("general"));
        // The UUID-bound decoder is set after the general one; the site region then reaches the
        // site decoder and the other region the general one, although all three beacons carry the
        // SITE UUID.
        manager.setBeaconDecoder(decoder("site"), SITE);
        manager.didRangeBeaconsInRegion(ranged, site);
        manager.didRangeBeaconsInRegion(ranged, other);
        // Minor 2 never shows up in a decoder's records, as isVaildBeacon rejects even minors.
        assertEquals(Arrays.asList("site1", "site3", "general1", "general3"), names());
    }

    private List<Long> uids() {
        List<Long> uids = new ArrayList<>();
        for (Object o : heard) {
            uids.add(((Beacon) o).getUID());
        }
        // Clears heard so the next step starts from an empty list.
        heard.clear();
        return uids;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Object o : heard) {
            // Keeps only the strings, leaving out any Beacon objects the notifier has added.
            if (o instanceof String) {
                names.add((String) o);
            }
        }
        return names;
    }
}
