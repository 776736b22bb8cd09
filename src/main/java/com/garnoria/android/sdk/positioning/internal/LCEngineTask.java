package com.garnoria.android.sdk.positioning.internal;

/**
 * Kind 0 starts the engine and kind 1 stops it, the reverse of IAEngineTask. Any other value
 * destroys it.
 */
public final class LCEngineTask implements Runnable {

    /**
     * Selects which method {@link #run()} calls.
     */
    public final int _kind;

    public final LCEngine _arg2;

    public LCEngineTask(final LCEngine arg2, final int kind) {
        super();
        _kind = kind;
        _arg2 = arg2;
    }

    @Override
    public final void run() {
        switch (_kind) {
            case 0: {
                LCEngine.performStart(_arg2);
                break;
            }
            case 1: {
                LCEngine.performStop(_arg2);
                break;
            }
            default: {
                LCEngine.performDestroy(_arg2);
                break;
            }
        }
    }

}
