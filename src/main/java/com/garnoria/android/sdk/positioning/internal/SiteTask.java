package com.garnoria.android.sdk.positioning.internal;

import android.location.Location;

/**
 * Runs one of three static calls chosen by _kind. _arg1 and _arg2 are cast when the task runs, not
 * when it is built, so a wrong type fails only at run time.
 */
public final class SiteTask implements Runnable {

    /**
     * Selects which method {@link #run()} calls.
     */
    public final int _kind;

    public final Object _arg1;

    public final Object _arg2;

    public SiteTask(final int kind, final Object arg1, final Object arg2) {
        super();
        _kind = kind;
        _arg1 = arg1;
        _arg2 = arg2;
    }

    @Override
    public final void run() {
        switch (_kind) {
            case 0: {
                EngineManager.SiteDetector.deliverLocationLater((EngineManager.SiteDetector) _arg1,
                                                                (Location) _arg2);
                break;
            }
            case 1: {
                EngineManager.SiteDetector.deliverLocation((EngineManager.SiteDetector) _arg1,
                                                           (Location) _arg2);
                break;
            }
            // Every kind other than 0 and 1 lands here and expects an EngineManager and a String.
            default: {
                EngineManager.switchEngine((EngineManager) _arg1,
                                           (String) _arg2);
                break;
            }
        }
    }

}
