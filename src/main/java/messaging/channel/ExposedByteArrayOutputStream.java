/*
 * Byte array output stream whose getters return the internal buffer itself rather than a copy. The
 * array can be longer than the bytes written, so readers must bound it with size().
 */
package messaging.channel;

import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
    public byte[] getBuffer() {
        return this.buf;
    }

    public byte[] getValidBuffer() {
        byte[] buffer = this.buf;
        // Throws if buf is null; otherwise returns the same array as getBuffer.
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(buffer, "buf");
        return buffer;
    }

    public ExposedByteArrayOutputStream() {
    }

    public ExposedByteArrayOutputStream(int size) {
        super(size);
    }
}
