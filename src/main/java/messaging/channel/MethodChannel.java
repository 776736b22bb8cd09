package messaging.channel;

import W7.G_2;

import java.nio.ByteBuffer;

public final class MethodChannel {
    public final MessageCodec codec;
    public final String name;
    public final BinaryMessenger messenger;

    public final G_2 taskQueue;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE, null);
    }

    public MethodChannel(BinaryMessenger messenger, String name, MessageCodec codec, G_2 taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.taskQueue = taskQueue;
    }

    /**
     * A null callback sends a null reply handler to the messenger.
     */
    public final void send(String method, Object arguments, C8.i_2 callback) {
        MethodCall call = new MethodCall(arguments, method);
        ByteBuffer encodedCall = this.codec.encodeMethodCall(call);
        ReplyAdapter reply = callback == null ? null : new ReplyAdapter(1, this, callback);
        this.messenger.send(this.name, encodedCall, reply);
    }

    /**
     * A null handler passes null to the messenger, which clears the channel's handler. With a task
     * queue, the overload that takes the queue is used.
     */
    public final void setMethodCallHandler(MethodCallHandler handler) {
        BinaryMessenger target = this.messenger;
        ChannelAdapter adapter = null;
        String channelName = this.name;
        G_2 queue = this.taskQueue;
        if (queue != null) {
            if (handler != null) {
                adapter = new ChannelAdapter(0, this, handler);
            }
            target.setMessageHandler(channelName, adapter, queue);
            return;
        }
        if (handler != null) {
            adapter = new ChannelAdapter(0, this, handler);
        }
        target.setMessageHandler(channelName, adapter);
    }
}
