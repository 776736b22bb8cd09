package messaging.channel;

import io.flutter.plugin.common.BinaryMessenger.BinaryReply;

/**
 * The MethodResult a handler gets for one incoming call: each outcome is encoded and sent back
 * through the messenger's reply, and notImplemented is an empty reply.
 */
final class ResultReply implements MethodResult {
    private final MessageCodec codec;
    private final BinaryReply reply;

    ResultReply(MessageCodec codec, BinaryReply reply) {
        this.codec = codec;
        this.reply = reply;
    }

    @Override
    public void success(Object result) {
        reply.reply(codec.encodeSuccessEnvelope(result));
    }

    @Override
    public void error(String code, String message, Object details) {
        reply.reply(codec.encodeErrorEnvelope(code, message, details));
    }

    @Override
    public void notImplemented() {
        reply.reply(null);
    }
}
