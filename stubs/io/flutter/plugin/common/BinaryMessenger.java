/*
 * Stand-in for the Flutter engine's messenger (the engine is a host program that no registry
 * serves): the members this project's channel layer calls, no more.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    /** Sends a message to the other side; a non-null callback receives its reply. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** A null handler clears the channel's handler. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue);

    /** Receives the reply to one message; null means no handler answered. */
    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    /** Handles the messages that arrive on one channel. */
    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    /** A queue that handlers may be run on; this stand-in runs every handler in place. */
    interface TaskQueue {
    }
}
