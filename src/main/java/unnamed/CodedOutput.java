/*
 * Writes protobuf's wire format to an output stream through a buffer of the given size, and
 * computes the encoded sizes of fields. Negative int32 values take ten bytes, as in protobuf.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Encodes varints and tags into a fixed buffer that reaches the stream only when it fills or on
 * flush, so callers must flush before using what the stream holds. The size methods follow the
 * same rules as the writers, so the length writeMessage takes from getSerializedSize matches what
 * writeTo then emits.
 */
public final class CodedOutput {
    private final OutputStream out;
    private final byte[] buffer;
    private int position;

    private CodedOutput(OutputStream out, int bufferSize) {
        this.out = out;
        // At least one byte, since writeRawByte drains only when the buffer is full and a
        // zero-length buffer would have no slot after draining.
        this.buffer = new byte[Math.max(1, bufferSize)];
    }

    public static CodedOutput newInstance(OutputStream out, int bufferSize) {
        return new CodedOutput(out, bufferSize);
    }

    public void writeTag(int fieldNumber, int wireType) {
        writeRawVarint(fieldNumber << 3 | wireType);
    }

    public void writeInt32(int fieldNumber, int value) {
        writeTag(fieldNumber, 0);
        writeInt32NoTag(value);
    }

    public void writeEnum(int fieldNumber, int value) {
        writeInt32(fieldNumber, value);
    }

    public void writeMessage(int fieldNumber, LiteMessage message) {
        writeTag(fieldNumber, 2);
        writeRawVarint(message.getSerializedSize());
        message.writeTo(this);
    }

    public void writeInt32NoTag(int value) {
        if (value >= 0) {
            writeRawVarint(value);
        } else {
            // A negative value is sign-extended to 64 bits, so -1 becomes ten bytes: nine 0xFF and
            // a final 0x01.
            writeRawVarint64(value);
        }
    }

    /**
     * Writes value as an unsigned 32-bit varint.
     */
    public void writeRawVarint(int value) {
        // Masking to an unsigned long keeps a negative int at five bytes; 300 gives 0xAC 0x02.
        writeRawVarint64(value & 0xFFFFFFFFL);
    }

    public void writeRawVarint64(long value) {
        while ((value & ~0x7FL) != 0) {
            writeRawByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeRawByte((int) value);
    }

    public void writeRawByte(int value) {
        // An IOException from the stream comes back unchecked, since the write methods declare
        // none.
        if (position == buffer.length) {
            try {
                drain();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        buffer[position++] = (byte) value;
    }

    public void writeRawBytes(ByteBlock bytes) {
        writeRawBytes(bytes.toByteArray());
    }

    public void writeRawBytes(byte[] bytes) {
        for (byte b : bytes) {
            writeRawByte(b);
        }
    }

    public void flush() throws IOException {
        drain();
        out.flush();
    }

    private void drain() throws IOException {
        out.write(buffer, 0, position);
        position = 0;
    }

    public static int tagSize(int fieldNumber) {
        // The wire type sits in the low three bits and does not change the size; field 16 gives
        // 128, two bytes.
        return varintSize(fieldNumber << 3);
    }

    public static int int32SizeNoTag(int value) {
        // Ten matches writeInt32NoTag's sign extension of negatives.
        return value >= 0 ? varintSize(value) : 10;
    }

    public static int int32Size(int fieldNumber, int value) {
        return tagSize(fieldNumber) + int32SizeNoTag(value);
    }

    public static int enumSize(int fieldNumber, int value) {
        return int32Size(fieldNumber, value);
    }

    public static int messageSize(int fieldNumber, LiteMessage message) {
        final int size = message.getSerializedSize();
        return tagSize(fieldNumber) + varintSize(size) + size;
    }

    /**
     * The size of value as an unsigned 32-bit varint.
     */
    private static int varintSize(int value) {
        int size = 1;
        // The unsigned shift ends the loop for negative values too, giving five.
        while ((value & ~0x7F) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }
}
