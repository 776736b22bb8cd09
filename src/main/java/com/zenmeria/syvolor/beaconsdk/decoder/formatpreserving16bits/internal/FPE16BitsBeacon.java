package com.zenmeria.syvolor.beaconsdk.decoder.formatpreserving16bits.internal;

import com.zenmeria.syvolor.analyticssdk.AnalyticsManager;
import com.zenmeria.syvolor.beaconsdk.Beacon;

/**
 * A beacon whose minor is its id encrypted under the major as round, on the day's key.
 */
public class FPE16BitsBeacon extends Beacon {

    private final byte[] decryptionKey;

    public FPE16BitsBeacon(org.altbeacon.beacon.Beacon internalBeacon, byte[] decryptionKey) {
        super(internalBeacon);
        this.decryptionKey = decryptionKey;
    }

    /**
     * -1 when the id can't be decrypted for the day before, of or after now (NTP time).
     */
    @Override
    public long getUID() {
        return FPE16BitsDecrypt.decrypt(decryptionKey, getMajor(), getMinor(),
                AnalyticsManager.getNTPTimestampInMilliseconds() / 1000);
    }
}
