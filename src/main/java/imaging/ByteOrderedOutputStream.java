/*
 * Wraps an output stream and writes shorts and ints one byte at a time in a chosen byte order,
 * with range-checked helpers for unsigned values. The one-argument constructor fixes big-endian
 * order, the two-argument one takes any order, and byteOrder stays mutable so callers can switch
 * order between writes. Byte arrays and single bytes pass to sink unchanged.
 */
package imaging;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

public final class ByteOrderedOutputStream extends FilterOutputStream {

    /**
     * Records which constructor built the stream; each method here writes the same bytes for
     * either value.
     */
    public final int mode;
    public final OutputStream sink;
    /**
     * Read on every multi-byte write; if it is null, writeShort and writeInt emit no bytes at all.
     */
    public ByteOrder byteOrder;

    public ByteOrderedOutputStream(OutputStream sink) {
        super(sink);
        mode = 0;
        this.byteOrder = ByteOrder.BIG_ENDIAN;
        this.sink = sink;
    }

    public ByteOrderedOutputStream(OutputStream sink, ByteOrder byteOrder) {
        super(sink);
        mode = 1;
        this.sink = sink;
        this.byteOrder = byteOrder;
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        switch (mode){
            case 0:
                sink.write(bytes);
                break;

            default:
                sink.write(bytes);
                break;

        }
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        switch (mode){
            case 0:
                sink.write(bytes, offset, length);
                break;

            default:
                sink.write(bytes, offset, length);
                break;

        }
    }

    /**
     * Writes only the low 8 bits of val, as OutputStream.write(int) does.
     */
    public void writeByte(int val) throws IOException {
        sink.write(val);
    }

    public void writeShort(short val) throws IOException {
        switch (mode){
            case 0:
                // Example: 0x1234 goes out as 0x34, 0x12 here and as 0x12, 0x34 in big-endian
                // order; the unsigned shift and 0xFF mask keep one byte each.
                if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
                    sink.write((val >>> 0) & 0xFF);
                    sink.write((val >>> 8) & 0xFF);
                } else if (byteOrder == ByteOrder.BIG_ENDIAN) {
                    sink.write((val >>> 8) & 0xFF);
                    sink.write((val >>> 0) & 0xFF);
                }
                break;

            default:
                if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
                    sink.write((val >>> 0) & 0xFF);
                    sink.write((val >>> 8) & 0xFF);
                } else if (byteOrder == ByteOrder.BIG_ENDIAN) {
                    sink.write((val >>> 8) & 0xFF);
                    sink.write((val >>> 0) & 0xFF);
                }
                break;

        }
    }

    public void writeInt(int val) throws IOException {
        switch (mode){
            case 0:
                // Little-endian writes the lowest byte first, so 0x01020304 becomes 04 03 02 01;
                // big-endian writes 01 02 03 04.
                if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
                    sink.write((val >>> 0) & 0xFF);
                    sink.write((val >>> 8) & 0xFF);
                    sink.write((val >>> 16) & 0xFF);
                    sink.write((val >>> 24) & 0xFF);
                } else if (byteOrder == ByteOrder.BIG_ENDIAN) {
                    sink.write((val >>> 24) & 0xFF);
                    sink.write((val >>> 16) & 0xFF);
                    sink.write((val >>> 8) & 0xFF);
                    sink.write((val >>> 0) & 0xFF);
                }
                break;

            default:
                if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
                    sink.write((val >>> 0) & 0xFF);
                    sink.write((val >>> 8) & 0xFF);
                    sink.write((val >>> 16) & 0xFF);
                    sink.write((val >>> 24) & 0xFF);
                } else if (byteOrder == ByteOrder.BIG_ENDIAN) {
                    sink.write((val >>> 24) & 0xFF);
                    sink.write((val >>> 16) & 0xFF);
                    sink.write((val >>> 8) & 0xFF);
                    sink.write((val >>> 0) & 0xFF);
                }
                break;

        }
    }

    public void writeUnsignedShort(int val) throws IOException {
        // Values up to 0xFFFF are accepted and cast to short, which keeps the low 16 bits, so
        // 65535 goes out as FF FF.
        if (val > 0xffff) {
            throw new IllegalArgumentException("val is larger than the maximum value of a 16-bit unsigned integer");
        } else {
            this.writeShort((short) val);
        }
    }

    public void writeUnsignedInt(long val) throws IOException {
        // Same pattern for 32 bits: the long is cast to int, so 0xFFFFFFFFL goes out as FF FF FF
        // FF in either order.
        if (val > 0xffffffffL) {
            throw new IllegalArgumentException("val is larger than the maximum value of a 32-bit unsigned integer");
        } else {
            this.writeInt((int) val);
        }
    }

}
