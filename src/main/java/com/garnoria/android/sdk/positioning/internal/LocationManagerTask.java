package com.garnoria.android.sdk.positioning.internal;

/**
 * Kind 0 logs an engine start. Every other value logs a stop, so no kind is rejected.
 */
public final class LocationManagerTask implements Runnable {

    /**
     * Selects which method {@link #run()} calls.
     */
    public final int _kind;

    public final LCLocationManagerImpl _arg2;

    public LocationManagerTask(final LCLocationManagerImpl arg2, final int kind) {
        super();
        _kind = kind;
        _arg2 = arg2;
    }

    @Override
    public final void run() {
        switch (_kind) {
            case 0: {
                _arg2.logStartEngine();
                break;
            }
            default: {
                _arg2.logStopEngine();
                break;
            }
        }
    }

}
