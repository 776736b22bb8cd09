/*
 * Keeps the push plugin in a static field so code outside Flutter's plugin lifecycle can reach its
 * channels. Attaching sets the instance and both channels and hands the application to
 * MyMessageReceiver. The event sink exists only between onListen and onCancel or detach, so
 * callers of getEventSink must expect null.
 */
package com.fentedor.dalipush;

import android.app.Application;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;

import messaging.channel.MethodChannel;

/**
 * The push plugin: MyMessageReceiver sends its push events to Dart through the event channel's
 * sink while Dart listens, and its method calls through the method channel.
 */
public class DalipushPlugin implements FlutterPlugin, EventChannel.StreamHandler {
    /**
     * Set on attach and kept after detach, when getMethodChannel then returns null.
     */
    private static DalipushPlugin instance;
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    private EventChannel.EventSink eventSink;

    public static DalipushPlugin getInstance() {
        return instance;
    }

    public MethodChannel getMethodChannel() {
        return methodChannel;
    }

    public EventChannel.EventSink getEventSink() {
        return eventSink;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        instance = this;
        // These channel names must match the ones the Dart side opens, or calls and events go
        // unheard.
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "dalipush");
        eventChannel = new EventChannel(binding.getBinaryMessenger(), "dalipush/events");
        eventChannel.setStreamHandler(this);
        MyMessageReceiver.sApplication = (Application) binding.getApplicationContext();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clearing the handler stops further listen and cancel calls from reaching this instance.
        eventChannel.setStreamHandler(null);
        methodChannel = null;
        eventSink = null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }
}
