package com.zenmeria.syvolor.analyticssdk.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's activities and tells its listener when the app as a whole starts or resumes
 * (its first activity does) and stops or pauses (its last activity does).
 */
public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    public interface LifecycleListener {
        void onApplicationStarted();

        void onApplicationStopped();

        void onApplicationResumed();

        void onApplicationPaused();
    }

    private final LifecycleListener listener;
    private int started;
    private int resumed;

    public ActivityLifecycleHandler(LifecycleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0) {
            listener.onApplicationStarted();
        }
    }

    /**
     * An activity that was already running when this handler was registered was never counted; its
     * stop still ends the count, so the app is seen to stop.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        started = Math.max(0, started - 1);
        if (started == 0) {
            listener.onApplicationStopped();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (resumed++ == 0) {
            listener.onApplicationResumed();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumed = Math.max(0, resumed - 1);
        if (resumed == 0) {
            listener.onApplicationPaused();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
