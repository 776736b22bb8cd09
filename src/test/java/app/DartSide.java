package app;

import io.flutter.embedding.engine.LoopbackMessenger;

import java.util.ArrayList;
import java.util.List;

import messaging.channel.MethodCall;
import messaging.channel.MethodResult;
import messaging.channel.StandardMethodCodec;

/** Plays the Dart side over the engine's loopback messenger: calls into the app, and reads what the app sent. */
public final class DartSide {
    /** The outcome of one call; outcome stays null until the app replies. */
    public static final class Reply implements MethodResult {
        public String outcome;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            outcome = "success";
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            outcome = "error";
            this.code = code;
            this.message = message;
            value = details;
        }

        @Override
        public void notImplemented() {
            outcome = "notImplemented";
        }

        @Override
        public String toString() {
            return "error".equals(outcome) ? "error " + code + ": " + message : outcome + (value == null ? "" : " " + value);
        }
    }

    private final LoopbackMessenger messenger;

    public DartSide(MainActivity activity) {
        messenger = activity.getFlutterEngine().getMessenger();
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger.deliver(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(arguments, method)), buffer -> {
            if (buffer == null) {
                reply.notImplemented();
            } else {
                StandardMethodCodec.INSTANCE.decodeEnvelope(buffer, reply);
            }
        });
        return reply;
    }

    /** The method calls the app has sent to Dart on this channel so far, in order. */
    public List<MethodCall> sent(String channel) {
        List<MethodCall> calls = new ArrayList<>();
        for (LoopbackMessenger.Message message : messenger.sent) {
            if (message.channel.equals(channel)) {
                calls.add(StandardMethodCodec.INSTANCE.decodeMethodCall(message.message.duplicate()));
            }
        }
        return calls;
    }

    /** The events the app has sent to Dart on this event channel so far, in order, each as its reply. */
    public List<Reply> events(String channel) {
        List<Reply> events = new ArrayList<>();
        for (LoopbackMessenger.Message message : messenger.sent) {
            if (message.channel.equals(channel)) {
                Reply event = new Reply();
                StandardMethodCodec.INSTANCE.decodeEnvelope(message.message.duplicate(), event);
                events.add(event);
            }
        }
        return events;
    }
}
