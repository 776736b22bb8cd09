package messaging.channel;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger.BinaryReply;

import java.nio.ByteBuffer;

/**
 * Turns the reply to an outgoing call into the callback: no reply means the other side has no
 * such method.
 */
final class ReplyAdapter implements BinaryReply {
    private final MessageCodec codec;
    private final MethodResult callback;

    ReplyAdapter(MessageCodec codec, MethodResult callback) {
        this.codec = codec;
        this.callback = callback;
    }

    @Override
    public void reply(ByteBuffer reply) {
        try {
            if (reply == null) {
                callback.notImplemented();
            } else {
                codec.decodeEnvelope(reply, callback);
            }
        } catch (RuntimeException e) {
            Log.e("MethodChannel", "Failed to handle method call result", e);
        }
    }
}
