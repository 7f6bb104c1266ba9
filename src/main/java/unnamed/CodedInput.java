/*
 * Reads protobuf's wire format from a byte array: varints, tags of field number and wire type, and
 * length-delimited messages, within nested limits. Reading past the input or the current limit
 * raises InvalidMessageException.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

public final class CodedInput {
    private final byte[] buffer;
    private int position;
    /**
     * Where the message being read ends; readTag answers 0 there.
     */
    private int limit;

    public CodedInput(byte[] buffer) {
        this.buffer = buffer;
        this.limit = buffer.length;
    }

    /**
     * Answers 0 at the end of the input or of the current limit.
     */
    public int readTag() throws IOException {
        if (position == limit) {
            return 0;
        }
        final int tag = (int) readRawVarint64();
        if ((tag >>> 3) == 0) {
            throw new InvalidMessageException("Message has an invalid tag (zero).");
        }
        return tag;
    }

    public int readInt32() throws IOException {
        return (int) readRawVarint64();
    }

    public long readInt64() throws IOException {
        return readRawVarint64();
    }

    public LiteMessage readMessage(SwitchParser parser, ExtensionLookup extensionRegistry) throws IOException {
        final int oldLimit = pushLimit(readInt32());
        final LiteMessage message = parser.parsePartialFrom(this, extensionRegistry);
        popLimit(oldLimit);
        return message;
    }

    /**
     * Limits reading to the next length bytes and answers the limit before, for popLimit.
     */
    public int pushLimit(int length) throws InvalidMessageException {
        if (length < 0) {
            throw new InvalidMessageException("Message has a negative length.");
        }
        if (length > limit - position) {
            throw truncated();
        }
        final int oldLimit = limit;
        limit = position + length;
        return oldLimit;
    }

    public void popLimit(int oldLimit) {
        limit = oldLimit;
    }

    public int bytesUntilLimit() {
        return limit - position;
    }

    /**
     * Reads the field that tag starts and copies it, tag included, to copy. Answers false, copying
     * nothing, for an end-group tag.
     */
    public boolean skipField(int tag, CodedOutput copy) throws IOException {
        switch (tag & 7) {
            case 0:
                final long value = readRawVarint64();
                copy.writeRawVarint(tag);
                copy.writeRawVarint64(value);
                return true;
            case 1:
                copy.writeRawVarint(tag);
                copy.writeRawBytes(readRawBytes(8));
                return true;
            case 2:
                final int length = readInt32();
                copy.writeRawVarint(tag);
                copy.writeRawVarint(length);
                copy.writeRawBytes(readRawBytes(length));
                return true;
            case 3:
                copy.writeRawVarint(tag);
                int inner;
                do {
                    inner = readTag();
                } while (inner != 0 && skipField(inner, copy));
                if (inner != ((tag >>> 3) << 3 | 4)) {
                    throw new InvalidMessageException("Group has no matching end tag.");
                }
                copy.writeRawVarint(inner);
                return true;
            case 4:
                return false;
            case 5:
                copy.writeRawVarint(tag);
                copy.writeRawBytes(readRawBytes(4));
                return true;
            default:
                throw new InvalidMessageException("Message has an invalid wire type.");
        }
    }

    private long readRawVarint64() throws IOException {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            final byte b = readRawByte();
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new InvalidMessageException("Message has a malformed varint.");
    }

    private byte readRawByte() throws InvalidMessageException {
        if (position == limit) {
            throw truncated();
        }
        return buffer[position++];
    }

    private byte[] readRawBytes(int length) throws InvalidMessageException {
        if (length < 0 || length > limit - position) {
            throw truncated();
        }
        position += length;
        return Arrays.copyOfRange(buffer, position - length, position);
    }

    private static InvalidMessageException truncated() {
        return new InvalidMessageException("Message ended in the middle of a field.");
    }
}
