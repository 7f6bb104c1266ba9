/*
 * The next handler in a chain, which a dispatcher hands a request on to.
 */
package unnamed;

public interface ChainedHandler {
    void handle(ResultConsumer consumer, RequestContext context);
}
