/*
 * Named method-call channel over a BinaryMessenger. invokeMethod encodes a call with the codec and
 * sends it, wrapping any callback in a ReplyAdapter that decodes the reply. setMethodCallHandler
 * registers a ChannelAdapter that decodes incoming calls and passes them to the handler. Both
 * directions use the same name and codec.
 */
package messaging.channel;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.BinaryMessenger.TaskQueue;

import java.nio.ByteBuffer;

public final class MethodChannel {
    public final MessageCodec codec;
    public final String name;
    public final BinaryMessenger messenger;

    public final TaskQueue taskQueue;

    public MethodChannel(BinaryMessenger messenger, String name) {
        // Defaults to StandardMethodCodec.INSTANCE with no task queue.
        this(messenger, name, StandardMethodCodec.INSTANCE, null);
    }

    public MethodChannel(BinaryMessenger messenger, String name, MessageCodec codec, TaskQueue taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.taskQueue = taskQueue;
    }

    public final void invokeMethod(String method, Object arguments, MethodResult callback) {
        MethodCall call = new MethodCall(arguments, method);
        ByteBuffer encodedCall = this.codec.encodeMethodCall(call);
        // A null callback sends a null reply, so nothing decodes the answer.
        ReplyAdapter reply = callback == null ? null : new ReplyAdapter(this.codec, callback);
        this.messenger.send(this.name, encodedCall, reply);
    }

    public final void setMethodCallHandler(MethodCallHandler handler) {
        ChannelAdapter adapter = null;
        // With a task queue, the three-argument setMessageHandler is used; a null handler
        // registers null, clearing the channel's handler.
        if (this.taskQueue != null) {
            if (handler != null) {
                adapter = new ChannelAdapter(0, this, handler);
            }
            this.messenger.setMessageHandler(this.name, adapter, this.taskQueue);
            return;
        }
        if (handler != null) {
            adapter = new ChannelAdapter(0, this, handler);
        }
        this.messenger.setMessageHandler(this.name, adapter);
    }
}
