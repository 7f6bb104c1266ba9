/*
 * Protocol-buffer message with two int32 fields, a boolean, an enum, repeated sub-messages and a
 * repeated int32 list, plus extensions and preserved unknown fields. The parsing constructor reads
 * wire tags until input ends, builds the lists as mutable ArrayLists and freezes them in finally.
 * getSerializedSize computes and caches the encoded length and the packed size of indices, which
 * writeTo needs, so writeTo calls it first. isInitialized requires fields 1 and 2 and valid rules,
 * and caches its answer.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PositionedMessage extends ExtensibleMessage {

    /**
     * Only unknownFields is copied here; other state goes through the superclass constructor.
     */
    public PositionedMessage(PositionedMessageBuilder builder) {
        super(builder);
        this.unknownFields = builder.unknownFields;
    }

    public PositionedMessage() {
        this.unknownFields = ByteBlock.EMPTY;
    }

    public PositionedMessage(CodedInput input, ExtensionLookup extensionRegistry)
            throws InvalidMessageException {
        // Defaults are set first so any field absent from the input keeps its default, e.g.
        // direction stays INV.
        this.offsetX = 0;
        this.offsetY = 0;
        this.visible = false;
        this.direction = DirectionKind.INV;
        this.rules = Collections.emptyList();
        this.indices = Collections.emptyList();
        final ByteBlockOutput unknownFieldsOutput = new ByteBlockOutput();
        final CodedOutput output = CodedOutput.newInstance(unknownFieldsOutput, 1);
        // Bit 0x10 marks rules and 0x20 marks indices as replaced by a fresh ArrayList during this
        // parse, so the shared empty list is never added to and finally knows which lists to wrap.
        int mutable_bitField0_ = 0;

        boolean done = false;
        try {
            while (!done) {
                final int tag = input.readTag();
                // Tag values are field number times 8 plus wire type: 8, 16, 24 and 32 are varints
                // of fields 1 to 4, 42 is field 5 as a length-delimited message, and 48 and 50 are
                // field 6 as single and packed varints. A zero tag means the input is exhausted.
                if (tag == 0) {
                    done = true;
                } else if (tag == 8) {
                    this.bitField0 |= 1;
                    this.offsetX = input.readInt32();
                } else if (tag == 16) {
                    this.bitField0 |= 2;
                    this.offsetY = input.readInt32();
                } else if (tag == 24) {
                    this.bitField0 |= 4;
                    // Any non-zero varint counts as true, e.g. 2 reads as visible.
                    this.visible = input.readInt64() != 0L;
                } else if (tag == 32) {
                    final int rawValue = input.readInt32();
                    DirectionKind value;
                    // Only 0, 1 and 2 map to a DirectionKind; other numbers take the unknown-field
                    // path and leave bit 8 of bitField0 clear.
                    if (rawValue == 0) {
                        value = DirectionKind.IN;
                    } else if (rawValue == 1) {
                        value = DirectionKind.OUT;
                    } else if (rawValue == 2) {
                        value = DirectionKind.INV;
                    } else {
                        value = null;
                    }
                    if (value == null) {
                        // unrecognised values are kept as unknown fields
                        output.writeRawVarint(tag);
                        output.writeRawVarint(rawValue);
                    } else {
                        this.bitField0 |= 8;
                        this.direction = value;
                    }
                } else if (tag == 42) {
                    if ((mutable_bitField0_ & 0x10) != 0x10) {
                        this.rules = new ArrayList<>();
                        mutable_bitField0_ |= 0x10;
                    }
                    this.rules.add(input.readMessage(RuleMessage.PARSER, extensionRegistry));
                } else if (tag == 48) {
                    if ((mutable_bitField0_ & 0x20) != 0x20) {
                        this.indices = new ArrayList<>();
                        mutable_bitField0_ |= 0x20;
                    }
                    this.indices.add(Integer.valueOf(input.readInt32()));
                } else if (tag == 50) {
                    // packed form of the indices field
                    final int limit = input.pushLimit(input.readInt32());
                    // The list is only replaced when not yet created and the packed run holds
                    // data, so packed and unpacked entries collect in one list and an empty run
                    // leaves the default empty list.
                    if ((mutable_bitField0_ & 0x20) != 0x20 && input.bytesUntilLimit() > 0) {
                        this.indices = new ArrayList<>();
                        mutable_bitField0_ |= 0x20;
                    }
                    while (input.bytesUntilLimit() > 0) {
                        this.indices.add(Integer.valueOf(input.readInt32()));
                    }
                    input.popLimit(limit);
                } else if (!parseUnknownField(input, output, extensionRegistry, tag)) {
                    done = true;
                }
            }
        } catch (InvalidMessageException e) {
            // The partly parsed message is attached to the exception so callers can still inspect
            // what was read.
            e.partialMessage = this;
            throw e;
        } catch (IOException e2) {
            InvalidMessageException invalidProtocolBufferException = new InvalidMessageException(
                    e2.getMessage());
            invalidProtocolBufferException.partialMessage = this;
            throw invalidProtocolBufferException;
        } finally {
            // Runs on success and failure alike, so even a partial message has unmodifiable lists
            // and its collected unknown fields.
            if ((mutable_bitField0_ & 0x10) == 0x10) {
                this.rules = Collections.unmodifiableList(this.rules);
            }
            if ((mutable_bitField0_ & 0x20) == 0x20) {
                this.indices = Collections.unmodifiableList(this.indices);
            }
            try {
                output.flush();
            } catch (IOException e4) {
            } finally {
                this.unknownFields = unknownFieldsOutput.toByteBlock();
            }
            makeExtensionsImmutable();
        }
    }

    public static final SwitchParser PARSER = new SwitchParser(25);

    public static final PositionedMessage DEFAULT_INSTANCE = new PositionedMessage();

    @Override
    public void writeTo(final CodedOutput output) {
        // Called for its side effect: it fills memoizedPackedSize, which the packed length written
        // below depends on.
        getSerializedSize();
        final ExtensionEmitter extensionWriter = new ExtensionEmitter(this);
        if ((this.bitField0 & 1) == 1) {
            output.writeInt32(1, this.offsetX);
        }
        if ((this.bitField0 & 2) == 2) {
            output.writeInt32(2, this.offsetY);
        }
        if ((this.bitField0 & 4) == 4) {
            // Field 3 is written as a varint tag followed by one raw byte 1 or 0, matching the
            // tagSize(3) + 1 counted in getSerializedSize.
            output.writeTag(3, 0);
            output.writeRawByte(this.visible ? 1 : 0);
        }
        if ((this.bitField0 & 8) == 8) {
            output.writeEnum(4, this.direction.value);
        }
        for (int i = 0; i < this.rules.size(); ++i) {
            output.writeMessage(5, (LiteMessage) this.rules.get(i));
        }
        if (this.indices.size() > 0) {
            // 50 is the tag of field 6 in packed form; an empty list writes neither tag nor
            // length.
            output.writeRawVarint(50);
            output.writeRawVarint(this.memoizedPackedSize);
        }
        for (int i = 0; i < this.indices.size(); ++i) {
            output.writeInt32NoTag((Integer) this.indices.get(i));
        }
        extensionWriter.writeUntil(1000, output);
        output.writeRawBytes(this.unknownFields);
    }

    /**
     * -1 means not yet computed; getSerializedSize fills both and nothing in this class resets
     * them, so the cached values stay fixed once computed.
     */
    public int memoizedPackedSize = -1;
    public int memoizedSerializedSize = -1;

    @Override
    public int getSerializedSize() {
        final int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        int size2 = 0;
        if ((this.bitField0 & 0x1) == 1) {
            size2 += CodedOutput.int32Size(1, this.offsetX);
        }
        if ((this.bitField0 & 0x2) == 2) {
            size2 += CodedOutput.int32Size(2, this.offsetY);
        }
        if ((this.bitField0 & 0x4) == 4) {
            size2 += CodedOutput.tagSize(3) + 1;
        }
        if ((this.bitField0 & 0x8) == 8) {
            size2 += CodedOutput.enumSize(4, this.direction.value);
        }
        for (int i = 0; i < this.rules.size(); ++i) {
            size2 += CodedOutput.messageSize(5, (LiteMessage) this.rules.get(i));
        }
        int dataSize = 0;
        for (int i = 0; i < this.indices.size(); ++i) {
            dataSize += CodedOutput.int32SizeNoTag((Integer) this.indices.get(i));
        }
        size2 += dataSize;
        // The packed field adds one tag byte and the varint length only when non-empty, e.g.
        // indices [1, 300] take 1 + 2 = 3 data bytes plus 1 tag and 1 length byte, 5 in all.
        if (!this.indices.isEmpty()) {
            size2 += 1;
            size2 += CodedOutput.int32SizeNoTag(dataSize);
        }
        this.memoizedPackedSize = dataSize;
        size2 += extensionsSerializedSize();
        return this.memoizedSerializedSize = size2 + this.unknownFields.size();
    }

    public ByteBlock unknownFields;

    public int bitField0;
    public int offsetX;

    public int offsetY;

    public boolean visible;

    public DirectionKind direction;

    public List rules;

    public List indices;

    static {
        // Runs after DEFAULT_INSTANCE is created, since static initialisers run in textual order;
        // without it the default's lists would stay null and size or write calls on it would
        // throw.
        DEFAULT_INSTANCE.offsetX = 0;
        DEFAULT_INSTANCE.offsetY = 0;
        DEFAULT_INSTANCE.visible = false;
        DEFAULT_INSTANCE.direction = DirectionKind.INV;
        DEFAULT_INSTANCE.rules = Collections.emptyList();
        DEFAULT_INSTANCE.indices = Collections.emptyList();
    }

    /**
     * -1 means unchecked, 0 false and 1 true; the first full check stores the answer and later
     * calls return it.
     */
    public byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        final byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // Fields 1 and 2 must be present; fields 3 and 4 are optional.
        if ((bitField0 & 0x1) != 0x1) {
            memoizedIsInitialized = 0;
            return false;
        }
        if ((bitField0 & 0x2) != 0x2) {
            memoizedIsInitialized = 0;
            return false;
        }
        for (int i = 0; i < rules.size(); i++) {
            if (!((RuleMessage) rules.get(i)).isInitialized()) {
                memoizedIsInitialized = 0;
                return false;
            }
        }
        if (!extensionsAreInitialized()) {
            memoizedIsInitialized = 0;
            return false;
        }
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public LiteMessage getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public MessageBuilder newBuilderForType() {
        return PositionedMessageBuilder.create();
    }

    @Override
    public MessageBuilder toBuilder() {
        PositionedMessageBuilder builder = PositionedMessageBuilder.create();
        builder.mergeFrom(this);
        return builder;
    }

}
