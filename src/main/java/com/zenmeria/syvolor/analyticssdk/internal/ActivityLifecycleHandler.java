package com.zenmeria.syvolor.analyticssdk.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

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
    private final Set<Activity> started = new HashSet<>();
    private final Set<Activity> resumed = new HashSet<>();

    public ActivityLifecycleHandler(LifecycleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started.add(activity) && started.size() == 1) {
            listener.onApplicationStarted();
        }
    }

    /**
     * An activity that was already running when this handler was registered was never seen to
     * start: its stop ends the app's foreground only when no activity seen to start is started.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        started.remove(activity);
        if (started.isEmpty()) {
            listener.onApplicationStopped();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (resumed.add(activity) && resumed.size() == 1) {
            listener.onApplicationResumed();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumed.remove(activity);
        if (resumed.isEmpty()) {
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
