/*
 * Where a dispatcher hands requests off: the executor that runs them.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class HandoffQueue {
    public final Object executor;

    public HandoffQueue(Executor executor) {
        this.executor = executor;
    }
}
