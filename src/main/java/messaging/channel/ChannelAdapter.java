package messaging.channel;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger.BinaryMessageHandler;
import io.flutter.plugin.common.BinaryMessenger.BinaryReply;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each instance plays one role, chosen by kind: kind 0 decodes, dispatches and replies to the
 * calls of one MethodChannel; any other kind is a latch of count one (see complete).
 */
public class ChannelAdapter implements BinaryMessageHandler {
    /* Selects which role this instance plays. */
    public final int kind;

    public Object primary;

    public Object secondary;

    /**
     * The first argument goes to secondary and the second to primary. MethodChannel passes
     * (0, channel, handler), which is the layout onMessage expects.
     */
    public ChannelAdapter(int kind, Object first, Object second) {
        this.kind = kind;
        this.secondary = first;
        this.primary = second;
    }

    /**
     * A latch of count one in primary, and a null secondary.
     */
    public ChannelAdapter(int kind) {
        this.kind = kind;
        this.primary = new CountDownLatch(1);
    }

    /**
     * A zero timeout makes await a non-blocking check. Interrupts are swallowed and the check is
     * retried. Under this lock, only the first call finds the latch closed and opens it.
     */
    public void complete() {
        boolean released;
        synchronized (this) {
            while (true) {
                try {
                    released = ((CountDownLatch) this.primary).await(0L, TimeUnit.MILLISECONDS);
                    break;
                } catch (InterruptedException ignored) {
                }
            }
            if (!released) {
                ((CountDownLatch) this.primary).countDown();
            }
        }
    }

    @Override
    public void onMessage(ByteBuffer message, BinaryReply reply) {
        MethodChannel channel = (MethodChannel) this.secondary;
        // Decoding happens outside the try, so a malformed message is not turned into an error
        // reply here.
        MethodCall call = channel.codec.decodeMethodCall(message);
        try {
            ((MethodCallHandler) this.primary).onMethodCall(call, new ResultReply(channel.codec, reply));
        } catch (RuntimeException e) {
            Log.e("MethodChannel#" + channel.name, "Failed to handle method call", e);
            reply.reply(channel.codec.encodeErrorEnvelope("error", e.getMessage()));
        }
    }
}
