/*
 * Runs one of the NativeMapEngine delay callbacks on the wrapped engine: kind 0 calls
 * onSiteRefreshDelay and any other value calls onSwitchDelay.
 */
package com.garnoria.android.sdk.positioning.internal;

public final class NativeMapTask implements Runnable {

    /**
     * Selects which method {@link #run()} calls.
     */
    public final int kind;

    public final NativeMapEngine engine;

    public NativeMapTask(final NativeMapEngine engine, final int kind) {
        super();
        this.kind = kind;
        this.engine = engine;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                NativeMapEngine.onSiteRefreshDelay(engine);
                break;
            }
            default: {
                NativeMapEngine.onSwitchDelay(engine);
                break;
            }
        }
    }

}
