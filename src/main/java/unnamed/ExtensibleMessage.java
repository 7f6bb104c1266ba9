/*
 * A message that can carry extensions. While parsing, a field whose number the extension lookup
 * names is kept as an extension, as its encoded bytes; any other unknown field is copied byte for
 * byte into the message's unknown fields.
 */
package unnamed;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public abstract class ExtensibleMessage implements LiteMessage {
    /**
     * Extension fields by field number, each as its encoded bytes, tags included.
     */
    protected Map<Integer, ByteBlock> extensions = new TreeMap<>();

    protected ExtensibleMessage() {
    }

    protected ExtensibleMessage(MessageBuilder builder) {
    }

    public abstract LiteMessage getDefaultInstanceForType();

    public abstract MessageBuilder newBuilderForType();

    public abstract MessageBuilder toBuilder();

    /**
     * Returns false on an end-group tag, which ends the message being parsed.
     */
    protected boolean parseUnknownField(CodedInput input, CodedOutput unknownFields,
            ExtensionLookup extensionRegistry, int tag) throws IOException {
        final int number = tag >>> 3;
        if (extensionRegistry == null || !extensionRegistry.contains(number)) {
            return input.skipField(tag, unknownFields);
        }
        final ByteBlockOutput bytes = new ByteBlockOutput();
        final CodedOutput output = CodedOutput.newInstance(bytes, 64);
        final boolean more = input.skipField(tag, output);
        output.flush();
        final ByteBlock previous = extensions.get(number);
        extensions.put(number, previous == null ? bytes.toByteBlock() : previous.concat(bytes.toByteBlock()));
        return more;
    }

    protected void makeExtensionsImmutable() {
        extensions = Collections.unmodifiableMap(extensions);
    }

    protected int extensionsSerializedSize() {
        int size = 0;
        for (ByteBlock block : extensions.values()) {
            size += block.size();
        }
        return size;
    }

    /**
     * Extensions are kept as complete encoded fields, so they never lack a required part.
     */
    protected boolean extensionsAreInitialized() {
        return true;
    }
}
