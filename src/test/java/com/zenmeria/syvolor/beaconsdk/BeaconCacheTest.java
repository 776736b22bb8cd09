/*
 * Checks that a BeaconCache keeps decoded and undecodable beacons in storage named by its key. A
 * new cache of the same name still sorts freshly ranged beacons into decoded, known unknown and
 * still to send to the server. Entries stored with a lifetime of 0 count as expired.
 */
package com.zenmeria.syvolor.beaconsdk;

import static com.zenmeria.syvolor.beaconsdk.BeaconManagerTest.beacon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconCacheTest {
    private static final UUID SITE = UUID.fromString("11111111-2222-3333-4444-555555555555");
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsDecodedAndUnknownBeaconsAcrossARestartUntilTheyExpire() {
        BeaconCache cache = new BeaconCache(context, "site");
        cache.addValidBeaconIntoCache(new Beacon(beacon(SITE, 1, 1, -60)), 3600);
        cache.addInvalidBeaconIntoCache(beacon(SITE, 1, 2, -60), 3600);
        // A lifetime of 0 leaves this entry already expired when it is read back.
        cache.addInvalidBeaconIntoCache(beacon(SITE, 1, 3, -60), 0);

        BeaconCache restarted = new BeaconCache(context, "site");
        org.altbeacon.beacon.Beacon decodedAgain = beacon(SITE, 1, 1, -50);
        org.altbeacon.beacon.Beacon expired = beacon(SITE, 1, 3, -60);
        org.altbeacon.beacon.Beacon unseen = beacon(SITE, 1, 4, -60);
        List<Beacon> decoded = new ArrayList<>();
        List<org.altbeacon.beacon.Beacon> unknown = new ArrayList<>();
        // Minor 1 was decoded, minor 2 stored as invalid, minor 3 has expired and minor 4 was
        // never stored; minor 5 has an RSSI of 0 and lands in none of the three results.
        Collection<org.altbeacon.beacon.Beacon> forServer = restarted.filterBeaconsForServerDecode(Arrays.asList(
                decodedAgain, beacon(SITE, 1, 2, -60), expired, unseen, beacon(SITE, 1, 5, 0)), decoded, unknown);

        assertEquals(Arrays.asList(expired, unseen), forServer);
        assertEquals(1, decoded.size());
        // The decoded result wraps the freshly ranged beacon, not the one stored before the
        // restart.
        assertSame(decodedAgain, decoded.get(0).getInternalBeacon());
        assertEquals(1, unknown.size());
        assertEquals(2, unknown.get(0).getId3().toInt());
        // A cache under another name passes an unstored beacon on for server decoding as well.
        assertEquals(1, new BeaconCache(context, "other").filterBeaconsForServerDecode(Arrays.asList(unseen), decoded, unknown).size());
    }
}
