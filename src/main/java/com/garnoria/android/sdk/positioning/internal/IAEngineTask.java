package com.garnoria.android.sdk.positioning.internal;

/**
 * Kind 0 stops updates, kind 1 starts them, and any other value destroys the location manager.
 */
public final class IAEngineTask implements Runnable {

    /**
     * Selects which method {@link #run()} calls.
     */
    public final int _kind;

    public final IAEngine _arg2;

    public IAEngineTask(final IAEngine arg2, final int kind) {
        super();
        _kind = kind;
        _arg2 = arg2;
    }

    @Override
    public final void run() {
        switch (_kind) {
            case 0: {
                IAEngine.performStop(_arg2);
                break;
            }
            case 1: {
                IAEngine.performStart(_arg2);
                break;
            }
            default: {
                IAEngine.performDestroy(_arg2);
                break;
            }
        }
    }

}
