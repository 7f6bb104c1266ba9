/*
 * Builds a PositionedMessage; it carries the unknown fields merged into it.
 */
package unnamed;

public final class PositionedMessageBuilder implements MessageBuilder {
    public ByteBlock unknownFields = ByteBlock.EMPTY;

    public static PositionedMessageBuilder create() {
        return new PositionedMessageBuilder();
    }

    public PositionedMessageBuilder mergeFrom(PositionedMessage other) {
        unknownFields = unknownFields.concat(other.unknownFields);
        return this;
    }
}
