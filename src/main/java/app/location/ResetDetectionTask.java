/*
 * A Runnable posted to the engine's main handler after a config response. It rebuilds the indoor
 * location manager from the current credentials, then posts ResetStartDetectionEvent.
 */
package app.location;

import com.zenmeria.zeelosdk.lite.location.event.ResetStartDetectionEvent;

import org.greenrobot.eventbus.EventBus;

public final class ResetDetectionTask implements Runnable {
    public final ConfigResponseCallback callback;

    public ResetDetectionTask(ConfigResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.callback.engine.restartIndoorLocation();
        EventBus.getDefault().post(new ResetStartDetectionEvent());
    }
}
