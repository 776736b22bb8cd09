package com.zenmeria.syvolor.locationsdk.locationAdapter.alrirex;

import android.graphics.PointF;

import com.zenmeria.syvolor.locationsdk.locationAdapter.trilateration.BeaconSignal;

import java.util.List;

class NonLinear {

    static {
        System.loadLibrary("location-sdk-lib");
    }

    /**
     * Packs each signal as {x, y, radius}, the radius being its average distance times
     * constantPixelPerScale, e.g. 2.5 × 40 = 100. Every signal needs a location set.
     */
    public static PointF determine(List<BeaconSignal> signals, double constantPixelPerScale) {
        double[][] neighbors = new double[signals.size()][];

        for (int i = 0; i < signals.size(); i++) {
            BeaconSignal signal = signals.get(i);
            neighbors[i] = new double[]{
                    signal.getLocation().getX(),
                    signal.getLocation().getY(),
                    constantPixelPerScale * signal.getDistanceAverage()
            };
        }

        return nativeDetermine(neighbors);
    }

    public static native PointF nativeDetermine(double[][] neighbors);

}
