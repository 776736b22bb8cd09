/*
 * Encodes and decodes channel values, method calls and reply envelopes as little-endian
 * ByteBuffers. Encoders write through writeValue into an ExposedByteArrayOutputStream and copy it
 * out with toBuffer. Decoders set little-endian order, read with readValue, and then call
 * requireEnd so trailing bytes fail. writeValue and readValue recurse into Lists and Maps, and
 * both measure double padding from the first byte of the whole message, so an envelope's flag byte
 * counts toward alignment.
 */
package messaging.channel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The channels' binary format, Flutter's standard method codec. A value is a type byte then its
 * body: null, true, false, a 32-bit or 64-bit integer, a double (padded to an 8-byte boundary), a
 * UTF-8 String, a byte[], a List or a Map; a length or count is one byte below 254, else 254 and
 * two bytes, else 255 and four bytes; all little-endian. A call is the method name then the
 * arguments. A reply envelope is one byte, 0 for success then the value, 1 for error then code,
 * message and details.
 */
public final class StandardMethodCodec implements MessageCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private static final byte NULL = 0;
    private static final byte TRUE = 1;
    private static final byte FALSE = 2;
    private static final byte INT = 3;
    private static final byte LONG = 4;
    private static final byte DOUBLE = 6;
    private static final byte STRING = 7;
    private static final byte BYTES = 8;
    private static final byte LIST = 12;
    private static final byte MAP = 13;

    /**
     * The first byte of a reply envelope; decodeEnvelope rejects any other value.
     */
    private static final byte SUCCESS = 0;
    private static final byte ERROR = 1;

    private StandardMethodCodec() {
    }

    @Override
    public ByteBuffer encodeMessage(Object value) {
        // A null message becomes a null buffer, not an encoded NULL tag; decodeMessage maps a null
        // buffer back to null.
        if (value == null) {
            return null;
        }
        ExposedByteArrayOutputStream out = new ExposedByteArrayOutputStream();
        writeValue(out, value);
        return toBuffer(out);
    }

    @Override
    public Object decodeMessage(ByteBuffer byteBuffer) {
        if (byteBuffer == null) {
            return null;
        }
        // order() sets little-endian on the caller's buffer itself and returns it, so decoding
        // advances that buffer's position.
        ByteBuffer in = byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        Object value = readValue(in);
        requireEnd(in);
        return value;
    }

    @Override
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        ExposedByteArrayOutputStream out = new ExposedByteArrayOutputStream();
        writeValue(out, methodCall.method);
        writeValue(out, methodCall.arguments);
        return toBuffer(out);
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer byteBuffer) {
        // The name is read first, then the arguments, the order encodeMethodCall writes them. A
        // name that is not a String, such as null, is rejected only after the whole buffer has
        // been read.
        ByteBuffer in = byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        Object method = readValue(in);
        Object arguments = readValue(in);
        requireEnd(in);
        if (!(method instanceof String)) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        return new MethodCall(arguments, (String) method);
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        ExposedByteArrayOutputStream out = new ExposedByteArrayOutputStream();
        // Unlike encodeMessage, a null result is written as a NULL tag, so the envelope is never
        // empty.
        out.write(SUCCESS);
        writeValue(out, result);
        return toBuffer(out);
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String code, String message) {
        return encodeErrorEnvelope(code, message, null);
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        ExposedByteArrayOutputStream out = new ExposedByteArrayOutputStream();
        out.write(ERROR);
        writeValue(out, code);
        writeValue(out, message);
        writeValue(out, details);
        return toBuffer(out);
    }

    @Override
    public void decodeEnvelope(ByteBuffer envelope, MethodResult result) {
        ByteBuffer in = envelope.order(ByteOrder.LITTLE_ENDIAN);
        byte flag = in.get();
        if (flag == SUCCESS) {
            Object value = readValue(in);
            requireEnd(in);
            result.success(value);
        } else if (flag == ERROR) {
            Object code = readValue(in);
            Object message = readValue(in);
            Object details = readValue(in);
            requireEnd(in);
            result.error((String) code, (String) message, details);
        } else {
            throw new IllegalArgumentException("Envelope corrupted");
        }
    }

    private static ByteBuffer toBuffer(ExposedByteArrayOutputStream out) {
        // Copies only the first out.size() bytes of the stream's array; flip then sets position 0
        // and the limit to that size, so readers start at the first byte.
        ByteBuffer buffer = ByteBuffer.allocateDirect(out.size());
        buffer.put(out.getBuffer(), 0, out.size());
        buffer.flip();
        return buffer;
    }

    private static void requireEnd(ByteBuffer in) {
        if (in.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
    }

    private static void writeInt(ExposedByteArrayOutputStream out, int value) {
        // Shifts of 0, 8, 16 and 24 put the least significant byte first. For example, 258 goes
        // out as 2, 1, 0, 0, which getInt reads back on a little-endian buffer.
        for (int shift = 0; shift < 32; shift += 8) {
            out.write(value >>> shift);
        }
    }

    private static void writeLong(ExposedByteArrayOutputStream out, long value) {
        for (int shift = 0; shift < 64; shift += 8) {
            out.write((int) (value >>> shift));
        }
    }

    private static void writeSize(ExposedByteArrayOutputStream out, int size) {
        // Example: 253 takes one byte. Both 254 and 300 take the 254 marker, with 300 then written
        // as 44, 1. 70000 takes 255 and four bytes. readSize reverses this.
        if (size < 254) {
            out.write(size);
        } else if (size <= 0xffff) {
            out.write(254);
            out.write(size);
            out.write(size >>> 8);
        } else {
            out.write(255);
            writeInt(out, size);
        }
    }

    private static void writeBytes(ExposedByteArrayOutputStream out, byte[] bytes) {
        writeSize(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeValue(ExposedByteArrayOutputStream out, Object value) {
        if (value == null) {
            out.write(NULL);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.write(INT);
            writeInt(out, ((Number) value).intValue());
        } else if (value instanceof Long) {
            out.write(LONG);
            writeLong(out, (Long) value);
        } else if (value instanceof Double || value instanceof Float) {
            out.write(DOUBLE);
            // Pads with zeros until the size is a multiple of 8. For a double in a success
            // envelope, the flag and tag take 2 bytes, 6 zeros follow, and the value fills bytes 8
            // to 15.
            while (out.size() % 8 != 0) {
                out.write(0);
            }
            writeLong(out, Double.doubleToLongBits(((Number) value).doubleValue()));
        } else if (value instanceof CharSequence) {
            out.write(STRING);
            writeBytes(out, value.toString().getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            out.write(BYTES);
            writeBytes(out, (byte[]) value);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.write(LIST);
            writeSize(out, list.size());
            for (Object item : list) {
                writeValue(out, item);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            out.write(MAP);
            writeSize(out, map.size());
            // Entries go out in the map's own iteration order; readValue puts them into a HashMap,
            // so that order is lost on decode.
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
            }
        } else {
            // Any other type, including one nested inside a List or Map, stops encoding with this
            // exception.
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    private static int readSize(ByteBuffer in) {
        // Masking with 0xff gives a marker from 0 to 255. getChar reads the two-byte size
        // unsigned, while getInt can yield a negative size.
        int size = in.get() & 0xff;
        return size < 254 ? size : size == 254 ? in.getChar() : in.getInt();
    }

    private static byte[] readBytes(ByteBuffer in) {
        int length = readSize(in);
        // Rejects a negative size from the four-byte form, and a length longer than the bytes
        // left, before allocating.
        if (length < 0 || length > in.remaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        byte[] bytes = new byte[length];
        in.get(bytes);
        return bytes;
    }

    private static Object readValue(ByteBuffer in) {
        if (!in.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        byte type = in.get();
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return Boolean.TRUE;
            case FALSE:
                return Boolean.FALSE;
            case INT:
                return in.getInt();
            case LONG:
                return in.getLong();
            case DOUBLE:
                // Skips the same padding writeValue added. The position counts from the buffer's
                // index 0, so alignment matches only when the message starts there.
                while (in.position() % 8 != 0) {
                    in.get();
                }
                return in.getDouble();
            case STRING:
                return new String(readBytes(in), StandardCharsets.UTF_8);
            case BYTES:
                return readBytes(in);
            case LIST: {
                int size = readSize(in);
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    list.add(readValue(in));
                }
                return list;
            }
            case MAP: {
                int size = readSize(in);
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    // Java evaluates the key's readValue before the value's, matching the
                    // key-then-value order writeValue uses; a repeated key keeps the last value.
                    map.put(readValue(in), readValue(in));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted");
        }
    }
}
