package messaging.channel;

import java.nio.ByteBuffer;

/**
 * Converts values and method calls to and from ByteBuffer. Error replies from ChannelAdapter use
 * the two-argument encodeErrorEnvelope, which sends no details.
 */
public interface MessageCodec {
    ByteBuffer encodeMessage(Object value);

    ByteBuffer encodeErrorEnvelope(String code, String message);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String code, String message, Object details);

    ByteBuffer encodeMethodCall(MethodCall methodCall);

    MethodCall decodeMethodCall(ByteBuffer byteBuffer);

    Object decodeMessage(ByteBuffer byteBuffer);

    /**
     * Hands a reply envelope to result: success with its value, or error with its fields.
     */
    void decodeEnvelope(ByteBuffer envelope, MethodResult result);
}
