/*
 * A message in protobuf's wire format: it writes itself, knows its encoded size and whether its
 * required fields are set.
 */
package unnamed;

public interface LiteMessage {
    void writeTo(CodedOutput output);

    int getSerializedSize();

    boolean isInitialized();
}
