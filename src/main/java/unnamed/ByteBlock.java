/*
 * An immutable run of bytes.
 */
package unnamed;

import java.util.Arrays;

/**
 * Holds a byte array that no caller can reach. copyFrom and toByteArray each copy, concat builds a
 * fresh array, and every empty input to copyFrom shares EMPTY.
 */
public final class ByteBlock {
    public static final ByteBlock EMPTY = new ByteBlock(new byte[0]);

    private final byte[] bytes;

    private ByteBlock(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteBlock copyFrom(byte[] bytes) {
        return bytes.length == 0 ? EMPTY : new ByteBlock(bytes.clone());
    }

    public int size() {
        return bytes.length;
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    public ByteBlock concat(ByteBlock other) {
        // Copies this block's bytes, then other's after them; e.g. [1,2] and [3] give [1,2,3].
        final byte[] joined = Arrays.copyOf(bytes, bytes.length + other.bytes.length);
        System.arraycopy(other.bytes, 0, joined, bytes.length, other.bytes.length);
        return new ByteBlock(joined);
    }
}
