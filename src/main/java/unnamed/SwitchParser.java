/*
 * Parses the message type that its kind names: 25 is PositionedMessage, 26 RuleMessage.
 */
package unnamed;

import java.io.IOException;

public final class SwitchParser {
    private final int kind;

    public SwitchParser(int kind) {
        this.kind = kind;
    }

    /**
     * Chooses the message type by the kind fixed at construction and builds a fresh message from
     * the input on each call; any other kind fails here, at the first parse, not in the
     * constructor.
     */
    public LiteMessage parsePartialFrom(CodedInput input, ExtensionLookup extensionRegistry) throws IOException {
        switch (kind) {
            case 25:
                return new PositionedMessage(input, extensionRegistry);
            case 26:
                return new RuleMessage(input, extensionRegistry);
            default:
                throw new IllegalStateException("No message of kind " + kind);
        }
    }
}
