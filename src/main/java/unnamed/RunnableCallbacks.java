/*
 * Cancels a local task when its request is cancelled.
 */
package unnamed;

public final class RunnableCallbacks implements Runnable {
    public final int kind;
    private final RequestTask task;

    public RunnableCallbacks(int kind, RequestTask task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public void run() {
        task.cancel();
    }
}
