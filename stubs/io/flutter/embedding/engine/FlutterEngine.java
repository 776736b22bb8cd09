/*
 * Stand-in for the Flutter engine (a host program that no registry serves): its messenger is the
 * loopback Dart side, and its plugin registry attaches the app's plugins.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.PluginRegistry;

public class FlutterEngine {
    private final LoopbackMessenger messenger = new LoopbackMessenger();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(this, context.getApplicationContext());
    }

    public LoopbackMessenger getMessenger() {
        return messenger;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Detaches every plugin from the activity and from the engine. */
    public void destroy() {
        plugins.removeAll();
    }
}
