/*
 * An in-memory output stream whose bytes become a ByteBlock.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class ByteBlockOutput extends ByteArrayOutputStream {
    public ByteBlock toByteBlock() {
        return ByteBlock.copyFrom(toByteArray());
    }
}
