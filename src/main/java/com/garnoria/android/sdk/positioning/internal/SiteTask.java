package com.garnoria.android.sdk.positioning.internal;

import android.location.Location;

/**
 * Runs one of three static calls chosen by kind. receiver and value are cast when the task runs, not
 * when it is built, so a wrong type fails only at run time.
 */
public final class SiteTask implements Runnable {

    /**
     * Selects which method {@link #run()} calls.
     */
    public final int kind;

    public final Object receiver;

    public final Object value;

    public SiteTask(final int kind, final Object receiver, final Object value) {
        super();
        this.kind = kind;
        this.receiver = receiver;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                EngineManager.SiteDetector.deliverLocationLater((EngineManager.SiteDetector) receiver,
                                                                (Location) value);
                break;
            }
            case 1: {
                EngineManager.SiteDetector.deliverLocation((EngineManager.SiteDetector) receiver,
                                                           (Location) value);
                break;
            }
            // Every kind other than 0 and 1 lands here and expects an EngineManager and a String.
            default: {
                EngineManager.switchEngine((EngineManager) receiver,
                                           (String) value);
                break;
            }
        }
    }

}
