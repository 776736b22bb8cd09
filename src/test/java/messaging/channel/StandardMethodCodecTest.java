/*
 * Tests StandardMethodCodec.INSTANCE by round-tripping method calls, plain messages and success or
 * error envelopes, and by pinning the exact bytes of the Flutter standard message format. In that
 * format a type tag is followed by a size and then the value. Sizes below 254 take one byte, and
 * 254 introduces a two-byte little-endian size. Doubles are aligned to eight bytes.
 */
package messaging.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class StandardMethodCodecTest {
    private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

    @Test
    public void callsCarryEveryValueTypeBothWays() {
        Map<String, Object> args = new HashMap<>();
        args.put("null", null);
        args.put("bool", true);
        args.put("int", -7);
        // 1L << 40 does not fit an int, so it needs the 64-bit form; -7 must come back as an
        // Integer for the map comparison to pass.
        args.put("long", 1L << 40);
        args.put("double", 2.5);
        args.put("string", "zoné");
        // 300 characters exceed the one-byte size range, forcing the extended size form checked in
        // the byte-layout test.
        args.put("long string", "x".repeat(300));
        args.put("list", Arrays.asList(false, 1, "two"));
        args.put("map", Map.of("k", Arrays.asList(1.5, "v")));
        args.put("bytes", new byte[] {1, 2, (byte) 0xff});

        MethodCall call = codec.decodeMethodCall(codec.encodeMethodCall(new MethodCall(args, "startSDK")));

        assertEquals("startSDK", call.method);
        Map<?, ?> back = (Map<?, ?>) call.arguments;
        // Byte arrays compare by identity in equals, so the array is removed and compared by
        // content before the two maps are compared.
        assertArrayEquals(new byte[] {1, 2, (byte) 0xff}, (byte[]) back.remove("bytes"));
        args.remove("bytes");
        assertEquals(args, back);
        assertNull(codec.decodeMessage(codec.encodeMessage(null)));
        // 3L must come back as a Long, since List equality treats Long 3 and Integer 3 as
        // different.
        assertEquals(List.of(3L, "x"), codec.decodeMessage(codec.encodeMessage(List.of(3L, "x"))));
    }

    @Test
    public void valuesAreWrittenInFlutterStandardFormat() {
        // Tag 7 is a string, and its size 5 counts UTF-8 bytes, not characters: é takes the two
        // bytes 0xc3 0xa9.
        assertArrayEquals(new byte[] {7, 5, 'z', 'o', 'n', (byte) 0xc3, (byte) 0xa9}, bytes(codec.encodeMessage("zoné")));
        // 13 is a map of 1 entry: the string "k", then a list (12) of one int32 (3), written
        // little-endian as 1, 0, 0, 0.
        assertArrayEquals(new byte[] {13, 1, 7, 1, 'k', 12, 1, 3, 1, 0, 0, 0}, bytes(codec.encodeMessage(Map.of("k", List.of(1)))));
        // After the list tag 12, size 2 and true (1), the double tag 6 sits at offset 3. Four zero
        // bytes pad to offset 8, then 2.5 follows as little-endian 0x4004000000000000.
        assertArrayEquals(new byte[] {12, 2, 1, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0x40}, bytes(codec.encodeMessage(List.of(true, 2.5))));
        // 254 marks a two-byte size, and 300 = 0x012C is written low byte first as 44, 1.
        assertArrayEquals(new byte[] {7, (byte) 254, 44, 1}, Arrays.copyOf(bytes(codec.encodeMessage("x".repeat(300))), 4));
    }

    @Test
    public void envelopesReachTheRightOutcome() {
        Recorder success = new Recorder();
        codec.decodeEnvelope(codec.encodeSuccessEnvelope(Map.of("a", 1)), success);
        assertEquals("success {a=1}", success.seen);

        Recorder error = new Recorder();
        codec.decodeEnvelope(codec.encodeErrorEnvelope("Invalid language", "Language is required", 4), error);
        assertEquals("error Invalid language/Language is required/4", error.seen);
    }

    @Test
    public void corruptMessagesAreRefused() {
        ByteBuffer call = codec.encodeMethodCall(new MethodCall(null, "m"));
        // A valid call with one extra trailing byte must be refused; flip() resets the position to
        // 0 so the whole buffer is read.
        ByteBuffer longer = ByteBuffer.allocate(call.remaining() + 1).put(call).put((byte) 0);
        longer.flip();
        assertThrows(IllegalArgumentException.class, () -> codec.decodeMethodCall(longer));
        // An encoded int is a valid message but not a method call.
        assertThrows(IllegalArgumentException.class, () -> codec.decodeMethodCall(codec.encodeMessage(5)));
        // A plain Object has no type in the format, so encoding it must fail.
        assertThrows(IllegalArgumentException.class, () -> codec.encodeMessage(new Object()));
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * Records, as one string, which MethodResult callback the envelope decoder chose and with what
     * values.
     */
    private static final class Recorder implements MethodResult {
        String seen;

        @Override
        public void notImplemented() {
            seen = "notImplemented";
        }

        @Override
        public void error(String code, String message, Object details) {
            seen = "error " + code + "/" + message + "/" + details;
        }

        @Override
        public void success(Object result) {
            seen = "success " + result;
        }
    }
}
