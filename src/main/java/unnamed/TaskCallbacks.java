/*
 * Cancels a handed-off task when its request is cancelled.
 */
package unnamed;

public final class TaskCallbacks implements Runnable {
    private final RequestTask task;
    public final int kind;
    public final TaskDispatcher dispatcher;

    public TaskCallbacks(RequestTask task, int kind, TaskDispatcher dispatcher) {
        this.task = task;
        this.kind = kind;
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        task.cancel();
    }
}
