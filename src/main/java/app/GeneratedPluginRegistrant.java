package app;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Adds each Flutter plugin of the app to the engine, which attaches it.
 */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new app.notification.NotificationBridgePlugin());
        flutterEngine.getPlugins().add(new com.fentedor.dalipush.DalipushPlugin());
        flutterEngine.getPlugins().add(new app.syvolor.SyvolorSdkFlutterPlugin());
    }
}
