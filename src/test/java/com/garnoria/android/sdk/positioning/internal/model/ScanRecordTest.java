package com.garnoria.android.sdk.positioning.internal.model;

import static org.junit.Assert.assertEquals;

import com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.WiFiEngine.WiFiUtils;
import com.google.flatbuffers.ByteBufferUtil;
import com.google.flatbuffers.FlatBufferBuilder;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.junit.Test;

/**
 * The size-prefixed records the SDK writes to the engine's pipes read back as written (vector
 * elements come back in the reverse order of adding).
 */
public class ScanRecordTest {

    @Test
    public void wifiScanResultReadsBack() {
        FlatBufferBuilder builder = new FlatBufferBuilder();
        WifiScanResult.startApStatsVector(builder, 2);
        ApStat.createApStat(builder, WiFiUtils.BSSID2Long("00:00:00:00:01:0a"), -60.5f, 2412, 100L);
        ApStat.createApStat(builder, WiFiUtils.BSSID2Long("aa:bb:cc:dd:ee:ff"), -75f, 5180, 250L);
        int apStats = builder.endVector();
        WifiScanResult.startWifiScanResult(builder);
        WifiScanResult.addApStats(builder, apStats);
        WifiScanResult.addTimestamp(builder, 250L);
        WifiScanResult.finishSizePrefixedWifiScanResultBuffer(builder, WifiScanResult.endWifiScanResult(builder));

        WifiScanResult result = WifiScanResult.getRootAsWifiScanResult(unprefixed(builder));
        assertEquals(250L, result.timestamp());
        assertEquals(2, result.apStatsLength());
        ApStat last = result.apStats(0);
        assertEquals(0xaabbccddeeffL, last.mac());
        assertEquals(-75f, last.rssi(), 0);
        assertEquals(5180, last.frequency());
        assertEquals(250L, last.timestamp());
        assertEquals(266L, result.apStats(1).mac());
    }

    @Test
    public void beaconScanResultReadsBack() {
        UUID uuid = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
        FlatBufferBuilder builder = new FlatBufferBuilder();
        BeaconScanResult.startBeaconStatsVector(builder, 1);
        BeaconStat.createBeaconStat(builder, uuid.getLeastSignificantBits(), uuid.getMostSignificantBits(),
                40000, 7, -70f, 123456789L);
        int beaconStats = builder.endVector();
        BeaconScanResult.finishSizePrefixedBeaconScanResultBuffer(builder,
                BeaconScanResult.createBeaconScanResult(builder, beaconStats, 123456789L));

        BeaconScanResult result = BeaconScanResult.getRootAsBeaconScanResult(unprefixed(builder));
        assertEquals(123456789L, result.timestamp());
        BeaconStat stat = result.beaconStats(0);
        assertEquals(uuid, new UUID(stat.uuidHigh64(), stat.uuidLow64()));
        assertEquals(40000, stat.major());
        assertEquals(7, stat.minor());
        assertEquals(-70f, stat.rssi(), 0);
    }

    @Test
    public void geolocResultReadsBack() {
        FlatBufferBuilder builder = new FlatBufferBuilder();
        GeolocResult.startGeolocResult(builder);
        GeolocResult.addTimestamp(builder, 42L);
        GeolocResult.addGeoloc(builder, Geoloc.createGeoloc(builder, 22.3, 114.17, 8.5));
        GeolocResult.finishSizePrefixedGeolocResultBuffer(builder, GeolocResult.endGeolocResult(builder));

        GeolocResult result = GeolocResult.getRootAsGeolocResult(unprefixed(builder));
        assertEquals(42L, result.timestamp());
        assertEquals(22.3, result.geoloc().lat(), 0);
        assertEquals(114.17, result.geoloc().lon(), 0);
        assertEquals(8.5, result.geoloc().accuracy(), 0);
    }

    private static ByteBuffer unprefixed(FlatBufferBuilder builder) {
        ByteBuffer buffer = builder.dataBuffer();
        assertEquals(buffer.remaining() - 4, ByteBufferUtil.getSizePrefix(buffer));
        return ByteBufferUtil.removeSizePrefix(buffer);
    }
}
