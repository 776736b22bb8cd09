/*
 * Wraps one of three IAEngine lifecycle calls as a Runnable: kind 0 stops the engine, 1 starts it,
 * and any other value destroys it.
 */
package com.garnoria.android.sdk.positioning.internal;

public final class IAEngineTask implements Runnable {

    /**
     * Selects which method {@link #run()} calls.
     */
    public final int kind;

    public final IAEngine engine;

    public IAEngineTask(final IAEngine engine, final int kind) {
        super();
        this.kind = kind;
        this.engine = engine;
    }

    @Override
    public final void run() {
        switch (kind) {
            // In this class 0 means stop and 1 means start, the reverse of LCEngineTask.
            case 0: {
                IAEngine.performStop(engine);
                break;
            }
            case 1: {
                IAEngine.performStart(engine);
                break;
            }
            default: {
                IAEngine.performDestroy(engine);
                break;
            }
        }
    }

}
