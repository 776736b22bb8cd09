/*
 * Base for engines, with start, stop and destroy left empty for subclasses to override, plus
 * shared running and hasLocation flags and a main-looper handler. runOnMainLooper runs a task
 * inline when called on the main thread and posts it otherwise, so the task always runs on that
 * thread.
 */
package com.garnoria.android.sdk.positioning.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

abstract class LocationEngine {

    protected final Handler handler;

    protected AtomicBoolean running = new AtomicBoolean(false);
    protected AtomicBoolean hasLocation = new AtomicBoolean(false);

    public LocationEngine(Context context) {
        this.handler = new Handler(context.getMainLooper());
    }
    public void start(){}
    public void stop(){}
    public void destroy(){}
    public boolean isRunning(){
        return running.get();
    }
    public void runOnMainLooper(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        handler.post(runnable);
    }
}
