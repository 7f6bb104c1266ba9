/*
 * Receives the outcome of a request: its result or its failure.
 */
package unnamed;

public interface ResultConsumer {
    void onResult(Object result);

    void onFailure(Throwable error);
}
