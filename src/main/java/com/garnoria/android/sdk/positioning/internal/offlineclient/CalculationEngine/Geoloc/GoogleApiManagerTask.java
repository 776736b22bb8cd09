/*
 * Runnable that GoogleApiManager.startScan hands to MockManager.startMock. Action 0 runs the
 * fused-location replay, 1 the bluedot replay, and any other value the ground-truth replay, each
 * through GoogleApiManager's static run methods.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Geoloc;

public final class GoogleApiManagerTask implements Runnable {
    public final int action;
    public final GoogleApiManager googleApiManager;

    public GoogleApiManagerTask(GoogleApiManager googleApiManager, int action) {
        this.action = action;
        this.googleApiManager = googleApiManager;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                GoogleApiManager.runLocationReplay(this.googleApiManager);
                break;
            case 1:
                GoogleApiManager.runBluedotReplay(this.googleApiManager);
                break;
            default:
                GoogleApiManager.runGroundTruthReplay(this.googleApiManager);
                break;
        }
    }
}
