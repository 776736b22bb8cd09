/*
 * Stand-in for the Flutter engine's messenger: an in-process loopback that stands for the Dart
 * side. deliver() is a call from Dart to a channel's handler; each message the app sends to Dart
 * is recorded in sent, and answered with no reply, as a Dart side without handlers would.
 */
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LoopbackMessenger implements BinaryMessenger {
    /** One message the app sent to the Dart side. */
    public static final class Message {
        public final String channel;
        public final ByteBuffer message;

        Message(String channel, ByteBuffer message) {
            this.channel = channel;
            this.message = message;
        }
    }

    public final List<Message> sent = new ArrayList<>();
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        sent.add(new Message(channel, message));
        if (callback != null) {
            callback.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
        setMessageHandler(channel, handler);
    }

    /** A message from the Dart side: the channel's handler gets it, or the reply is null at once. */
    public void deliver(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
