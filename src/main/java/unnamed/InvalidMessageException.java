/*
 * Input that is not a valid message, such as truncated or malformed bytes. It carries the message
 * as far as it was parsed.
 */
package unnamed;

import java.io.IOException;

public class InvalidMessageException extends IOException {
    public LiteMessage partialMessage;

    public InvalidMessageException(String message) {
        super(message);
    }
}
