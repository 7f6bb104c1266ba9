/*
 * The work a dispatcher runs on an executor for one request. A hand-off task passes the request
 * to the dispatcher's wrapped handler; a local task reads the requested file and hands its bytes
 * to the consumer. A cancelled task that has not run yet fails with CancellationException.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CancellationException;

public final class RequestTask implements Runnable {
    private final TaskDispatcher dispatcher;
    private final ResultConsumer consumer;
    private final RequestListener listener;
    private final RequestContext context;
    private final RequestInfo request;
    private volatile boolean cancelled;

    /**
     * A hand-off task.
     */
    public RequestTask(ResultConsumer consumer, RequestListener listener, RequestContext context,
            TaskDispatcher dispatcher) {
        this(dispatcher, consumer, listener, context, null);
    }

    /**
     * A local task; the listener and context are given twice, and the first of each is used.
     */
    public RequestTask(TaskDispatcher dispatcher, ResultConsumer consumer, RequestListener listener,
            RequestContext context, RequestListener sameListener, RequestContext sameContext, RequestInfo request) {
        this(dispatcher, consumer, listener, context, request);
    }

    private RequestTask(TaskDispatcher dispatcher, ResultConsumer consumer, RequestListener listener,
            RequestContext context, RequestInfo request) {
        this.dispatcher = dispatcher;
        this.consumer = consumer;
        this.listener = listener;
        this.context = context;
        this.request = request;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        if (cancelled) {
            consumer.onFailure(new CancellationException("Request cancelled"));
            return;
        }
        if (request == null) {
            ((RequestHandler) dispatcher.delegate).handle(consumer, context);
            return;
        }
        if (listener != null) {
            listener.onStart(context);
        }
        final byte[] bytes;
        try {
            bytes = Files.readAllBytes(Paths.get(request.path));
        } catch (IOException e) {
            if (listener != null) {
                listener.onFinish(context, false);
            }
            consumer.onFailure(e);
            return;
        }
        if (listener != null) {
            listener.onFinish(context, true);
        }
        consumer.onResult(bytes);
    }
}
