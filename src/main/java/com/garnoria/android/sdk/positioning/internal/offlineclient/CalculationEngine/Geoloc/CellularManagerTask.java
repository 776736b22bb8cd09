/*
 * Runnable that runs one replay on a shared CellularManager. Action 0 calls replayCellularLog, and
 * every other value, negative ones included, calls replaySatelliteLog.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.Geoloc;

public final class CellularManagerTask implements Runnable {
    public final int action;
    public final CellularManager cellularManager;

    public CellularManagerTask(CellularManager cellularManager, int action) {
        this.action = action;
        this.cellularManager = cellularManager;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                this.cellularManager.replayCellularLog();
                break;
            default:
                this.cellularManager.replaySatelliteLog();
                break;
        }
    }
}
