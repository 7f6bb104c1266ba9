/*
 * One rule of a positioned message (its repeated field 5). Its fields are kept as their encoded
 * bytes and written back unchanged.
 */
package unnamed;

import java.io.IOException;

public final class RuleMessage implements LiteMessage {
    public static final SwitchParser PARSER = new SwitchParser(26);

    public final ByteBlock fields;

    public RuleMessage(CodedInput input, ExtensionLookup extensionRegistry) throws IOException {
        final ByteBlockOutput bytes = new ByteBlockOutput();
        final CodedOutput output = CodedOutput.newInstance(bytes, 64);
        int tag;
        while ((tag = input.readTag()) != 0 && input.skipField(tag, output)) {
            // each field is copied by skipField
        }
        output.flush();
        this.fields = bytes.toByteBlock();
    }

    @Override
    public void writeTo(CodedOutput output) {
        output.writeRawBytes(fields);
    }

    @Override
    public int getSerializedSize() {
        return fields.size();
    }

    /**
     * A rule has no required fields.
     */
    @Override
    public boolean isInitialized() {
        return true;
    }
}
