/*
 * Handles a request: the result goes to the consumer.
 */
package unnamed;

public interface RequestHandler {
    void handle(ResultConsumer consumer, RequestContext context);
}
