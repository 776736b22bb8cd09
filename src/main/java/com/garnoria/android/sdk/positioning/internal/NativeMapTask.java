package com.garnoria.android.sdk.positioning.internal;

/**
 * Kind 0 runs the site refresh delay handler. Any other value runs the switch delay handler.
 */
public final class NativeMapTask implements Runnable {

    /**
     * Selects which method {@link #run()} calls.
     */
    public final int _kind;

    public final NativeMapEngine _arg2;

    public NativeMapTask(final NativeMapEngine arg2, final int kind) {
        super();
        _kind = kind;
        _arg2 = arg2;
    }

    @Override
    public final void run() {
        switch (_kind) {
            case 0: {
                NativeMapEngine.onSiteRefreshDelay(_arg2);
                break;
            }
            default: {
                NativeMapEngine.onSwitchDelay(_arg2);
                break;
            }
        }
    }

}
