/*
 * Stand-in for the Flutter engine's plugin interface: what a plugin of this app gets when the
 * engine attaches it.
 */
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /**
     * Unlike Flutter's, this binding gives no assets, textures or platform views: only context,
     * messenger, engine.
     */
    final class FlutterPluginBinding {
        private final Context applicationContext;
        private final FlutterEngine flutterEngine;

        FlutterPluginBinding(Context applicationContext, FlutterEngine flutterEngine) {
            this.applicationContext = applicationContext;
            this.flutterEngine = flutterEngine;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public BinaryMessenger getBinaryMessenger() {
            return flutterEngine.getMessenger();
        }

        public FlutterEngine getFlutterEngine() {
            return flutterEngine;
        }
    }
}
