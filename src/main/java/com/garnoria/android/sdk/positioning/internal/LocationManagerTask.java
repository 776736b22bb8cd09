/*
 * Gives the manager's engine logging calls a Runnable form: kind 0 runs logStartEngine, and any
 * other kind runs logStopEngine.
 */
package com.garnoria.android.sdk.positioning.internal;

public final class LocationManagerTask implements Runnable {

    /**
     * Selects which method {@link #run()} calls.
     */
    public final int kind;

    public final LCLocationManagerImpl manager;

    public LocationManagerTask(final LCLocationManagerImpl manager, final int kind) {
        super();
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                manager.logStartEngine();
                break;
            }
            // Every kind except 0, negative values included, logs a stop.
            default: {
                manager.logStopEngine();
                break;
            }
        }
    }

}
