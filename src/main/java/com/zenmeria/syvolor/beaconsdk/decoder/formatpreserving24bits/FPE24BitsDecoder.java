/*
 * Turns scanned AltBeacon beacons into FPE24BitsBeacon objects that carry the decryption key, then
 * reports them through a BeaconDecodeResultListener. The hex-string constructors parse the key
 * into a 16-byte array with FPE24BitsDecrypt.hex2bin. decodeBeacons sorts beacons by isVaildBeacon
 * into decoded and undecoded lists. It delivers both lists through the stored Handler, or on the
 * caller's thread when the Handler is null.
 */
package com.zenmeria.syvolor.beaconsdk.decoder.formatpreserving24bits;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenmeria.syvolor.beaconsdk.decoder.BeaconDecodeResultListener;
import com.zenmeria.syvolor.beaconsdk.decoder.BeaconDecoder;
import com.zenmeria.syvolor.beaconsdk.decoder.formatpreserving24bits.internal.FPE24BitsBeacon;
import com.zenmeria.syvolor.beaconsdk.decoder.formatpreserving24bits.internal.FPE24BitsDecrypt;
import com.zenmeria.syvolor.common.Base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;

public class FPE24BitsDecoder extends Base implements BeaconDecoder {

    private Context context = null;
    private byte[] decryptionKey = null;
    private Handler handler = null;

    public FPE24BitsDecoder(String decryptionKeyInHEX, Context context) {
        this(decryptionKeyInHEX, context, new Handler(Looper.getMainLooper()));
    }

    public FPE24BitsDecoder(byte[] decryptionKeyInByte, Context context) {
        super(context);
        this.context = context;
        this.decryptionKey = decryptionKeyInByte;
        // Unlike the 16-bit decoder's byte-array constructor, this one also posts results to the
        // main thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public FPE24BitsDecoder(String decryptionKeyInHEX, Context context, Handler handler) {
        super(context);
        this.context = context;

        // The key buffer is fixed at 16 bytes and is passed to hex2bin as the output array to be
        // filled from the hex string.
        byte[] key = new byte[16];
        FPE24BitsDecrypt.hex2bin(decryptionKeyInHEX, key);
        this.decryptionKey = key;
        this.handler = handler;
    }

    @Override
    public void decodeBeacons(Collection<Beacon> beacons, BeaconDecodeResultListener listener) {
        // Without a listener no beacon objects are built.
        if (listener != null) {
            final List<com.zenmeria.syvolor.beaconsdk.Beacon> results = new ArrayList<>();
            final List<Beacon> nonDecodeBeacons = new ArrayList<>();
            for (final Beacon b : beacons) {
                // isVaildBeacon returns true for every beacon, so nonDecodeBeacons is always empty
                // here.
                if (this.isVaildBeacon(b) == true) {
                    results.add(new FPE24BitsBeacon(b, decryptionKey));
                }
                else {
                    nonDecodeBeacons.add(b);
                }
            }
            if (handler != null) {
                // The callback runs later on the Handler's looper rather than inside this call;
                // the lists are final so the Runnable can capture them.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(results, nonDecodeBeacons);
                    }
                });
            }
            else {
                listener.onSuccess(results, nonDecodeBeacons);
            }
        }
    }

    @Override
    public boolean isVaildBeacon(Beacon rawBeacon) {
        return true;
    }

}
