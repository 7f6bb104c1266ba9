/*
 * One request on its way through the handlers: what it asks for, who listens, the pipeline's
 * configuration, where its result came from, and what to do when it is cancelled.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class RequestContext {
    public final Pipeline pipeline;
    public final RequestListener listener;
    public final RequestInfo request;
    public String origin;
    public String subOrigin;
    private final List<Runnable> cancellationCallbacks = new ArrayList<>();

    public RequestContext(Pipeline pipeline, RequestListener listener, RequestInfo request) {
        this.pipeline = pipeline;
        this.listener = listener;
        this.request = request;
    }

    public synchronized void addCallbacks(Runnable onCancellation) {
        cancellationCallbacks.add(onCancellation);
    }

    public void putOrigin(String origin, String subOrigin) {
        this.origin = origin;
        this.subOrigin = subOrigin;
    }

    public void cancel() {
        final List<Runnable> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<>(cancellationCallbacks);
        }
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    /**
     * The pipeline a request runs in.
     */
    public static final class Pipeline {
        public final Config config;

        public Pipeline(Object configValue) {
            this.config = new Config(configValue);
        }
    }

    /**
     * The pipeline's configuration.
     */
    public static final class Config {
        public final Object value;

        public Config(Object value) {
            this.value = value;
        }
    }
}
