/*
 * Request handler whose behaviour is fixed by kind. Kind 0 queues a new task on a hand-off queue's
 * executor, 1 wraps the consumer and forwards to a chained handler, and any other value runs a
 * task on delegate used as an Executor. delegate and executor are untyped and cast only in handle,
 * so a kind paired with objects of the wrong types fails there with ClassCastException.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class TaskDispatcher implements RequestHandler {
    public final int kind;
    public final Object delegate;
    public final Object executor;

    /**
     * Always builds kind 0; the getClass calls reject a null handler or queue with
     * NullPointerException.
     */
    public TaskDispatcher(RequestHandler handler, HandoffQueue queue) {
        this.kind = 0;
        handler.getClass();
        queue.getClass();
        this.delegate = handler;
        this.executor = queue;
    }

    public TaskDispatcher(Object delegate, int kind, Object executor) {
        this.kind = kind;
        this.delegate = delegate;
        this.executor = executor;
    }

    @Override
    public final void handle(ResultConsumer resultConsumer, RequestContext context) {
        switch (this.kind) {
            case 0:
                resultConsumer.getClass();
                context.getClass();
                PipelineTrace.mark();
                Object config = context.pipeline.config.value;
                RequestTask task = new RequestTask(resultConsumer, context.listener, context, this);
                context.addCallbacks(new TaskCallbacks(task, 4, this));
                HandoffQueue queue = (HandoffQueue) this.executor;
                // The queue is locked while its executor accepts the task, so submissions through
                // the same queue are serialised.
                synchronized (queue) {
                    ((Executor) queue.executor).execute(task);
                }
                return;
            case 1:
                DelegatingConsumer consumer = new DelegatingConsumer(this, resultConsumer, context);
                ((ChainedHandler) this.delegate).handle(consumer, context);
                return;
            default:
                RequestListener listener = context.listener;
                RequestInfo request = context.request;
                // The origin is recorded before the task is built and submitted, so it is already
                // set when the task can run.
                context.putOrigin("local", "video");
                RequestTask localTask = new RequestTask(this, resultConsumer, listener, context, listener, context, request);
                context.addCallbacks(new RunnableCallbacks(5, localTask));
                ((Executor) this.delegate).execute(localTask);
                return;
        }
    }
}
