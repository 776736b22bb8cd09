/*
 * Wraps one of three LCEngine lifecycle calls as a Runnable: kind 0 starts the engine, 1 stops it,
 * and any other value destroys it.
 */
package com.garnoria.android.sdk.positioning.internal;

public final class LCEngineTask implements Runnable {

    /**
     * Selects which method {@link #run()} calls.
     */
    public final int kind;

    public final LCEngine engine;

    public LCEngineTask(final LCEngine engine, final int kind) {
        super();
        this.kind = kind;
        this.engine = engine;
    }

    @Override
    public final void run() {
        switch (kind) {
            // In this class 0 means start, the reverse of IAEngineTask, where 0 stops.
            case 0: {
                LCEngine.performStart(engine);
                break;
            }
            case 1: {
                LCEngine.performStop(engine);
                break;
            }
            default: {
                LCEngine.performDestroy(engine);
                break;
            }
        }
    }

}
