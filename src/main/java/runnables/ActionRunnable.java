package runnables;

import com.zenmeria.zeelosdk.lite.mapui.view.MeldeliaMapActivity;

/**
 * Runs a javascript: script on the map screen's web view; posted to the web view so that it runs
 * on its thread.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final MeldeliaMapActivity activity;
    public final StringBuffer script;
    public final boolean flag;

    public ActionRunnable(int kind, MeldeliaMapActivity activity, StringBuffer script, boolean flag) {
        this.kind = kind;
        this.activity = activity;
        this.script = script;
        this.flag = flag;
    }

    @Override
    public void run() {
        activity.webView.loadUrl(script.toString());
    }
}
