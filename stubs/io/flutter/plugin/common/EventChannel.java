/*
 * Stand-in for the Flutter engine's event channel (the engine is a host program that no registry
 * serves): the Dart side's listen and cancel arrive as method calls on the channel, and each event
 * goes to Dart through the messenger as a reply envelope of the project's StandardMethodCodec.
 */
package io.flutter.plugin.common;

import messaging.channel.MethodCall;
import messaging.channel.StandardMethodCodec;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** A null handler clears the channel's handler. */
    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(message);
            if (call.method.equals("listen")) {
                handler.onListen(call.arguments, new Sink());
            } else if (call.method.equals("cancel")) {
                handler.onCancel(call.arguments);
            } else {
                reply.reply(null);
                return;
            }
            reply.reply(StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(null));
        });
    }

    /** Where the app puts its events; endOfStream sends an empty message. */
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    /** Told when the Dart side starts and stops listening. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final class Sink implements EventSink {
        @Override
        public void success(Object event) {
            messenger.send(name, StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(event), null);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            messenger.send(name, StandardMethodCodec.INSTANCE.encodeErrorEnvelope(errorCode, errorMessage, errorDetails), null);
        }

        @Override
        public void endOfStream() {
            messenger.send(name, null, null);
        }
    }
}
