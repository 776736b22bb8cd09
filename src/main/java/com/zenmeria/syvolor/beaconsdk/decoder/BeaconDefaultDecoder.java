/*
 * Wraps each scanned AltBeacon beacon in the SDK's own Beacon type without decoding anything. It
 * then hands the whole list to the listener synchronously on the calling thread, with null in
 * place of a list of undecoded beacons.
 */
package com.zenmeria.syvolor.beaconsdk.decoder;

import android.content.Context;

import com.zenmeria.syvolor.common.Base;

import java.util.ArrayList;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;

public class BeaconDefaultDecoder extends Base implements BeaconDecoder {

    private Context context = null;

    public BeaconDefaultDecoder(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void decodeBeacons(Collection<Beacon> beacons, BeaconDecodeResultListener listener) {
        // The fully qualified name is needed because the imported Beacon is the AltBeacon type.
        ArrayList<com.zenmeria.syvolor.beaconsdk.Beacon> results = new ArrayList<com.zenmeria.syvolor.beaconsdk.Beacon>();
        for (Beacon b : beacons) {
            results.add(new com.zenmeria.syvolor.beaconsdk.Beacon(b));
        }
        if (listener != null) {
            listener.onSuccess(results, null);
        }
    }

    @Override
    public boolean isVaildBeacon(Beacon rawBeacon) {
        return true;
    }
}
