/*
 * Writes a message's extensions in field-number order, up to a given number, each once.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;

public final class ExtensionEmitter {
    private final Iterator<Map.Entry<Integer, ByteBlock>> remaining;
    private Map.Entry<Integer, ByteBlock> next;

    public ExtensionEmitter(ExtensibleMessage message) {
        this.remaining = message.extensions.entrySet().iterator();
        this.next = remaining.hasNext() ? remaining.next() : null;
    }

    /**
     * Writes the extensions whose field number is below end.
     */
    public void writeUntil(int end, CodedOutput output) {
        while (next != null && next.getKey() < end) {
            output.writeRawBytes(next.getValue());
            next = remaining.hasNext() ? remaining.next() : null;
        }
    }
}
