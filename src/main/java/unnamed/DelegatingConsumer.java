/*
 * A consumer that a dispatcher puts in front of its caller's consumer when it hands a request on;
 * it passes every outcome through.
 */
package unnamed;

public final class DelegatingConsumer implements ResultConsumer {
    public final TaskDispatcher dispatcher;
    public final ResultConsumer consumer;
    public final RequestContext context;

    public DelegatingConsumer(TaskDispatcher dispatcher, ResultConsumer consumer, RequestContext context) {
        this.dispatcher = dispatcher;
        this.consumer = consumer;
        this.context = context;
    }

    @Override
    public void onResult(Object result) {
        consumer.onResult(result);
    }

    @Override
    public void onFailure(Throwable error) {
        consumer.onFailure(error);
    }
}
