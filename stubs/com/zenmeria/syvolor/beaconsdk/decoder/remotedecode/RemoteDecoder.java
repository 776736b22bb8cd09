/*
 * Stand-in for the decoder that asks a server to decode beacon ids: that server and its API are
 * not in the tree, so every decoding reports failure with the beacons it was given.
 */
package com.zenmeria.syvolor.beaconsdk.decoder.remotedecode;

import android.content.Context;

import com.zenmeria.syvolor.beaconsdk.decoder.BeaconDecodeResultListener;
import com.zenmeria.syvolor.beaconsdk.decoder.BeaconDecoder;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;

public class RemoteDecoder implements BeaconDecoder {

    public RemoteDecoder(AzureADManager manager, Context context) {
    }

    @Override
    public void decodeBeacons(Collection<Beacon> beacons, BeaconDecodeResultListener listener) {
        if (listener != null) {
            listener.onFailure(beacons);
        }
    }

    @Override
    public boolean isVaildBeacon(Beacon rawBeacon) {
        return true;
    }
}
