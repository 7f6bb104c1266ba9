/*
 * Marks hand-offs in the request pipeline, for tracing; the count says how many there were.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

public final class PipelineTrace {
    public static final AtomicInteger marks = new AtomicInteger();

    private PipelineTrace() {
    }

    public static void mark() {
        marks.incrementAndGet();
    }
}
