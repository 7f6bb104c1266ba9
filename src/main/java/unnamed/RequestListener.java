/*
 * Hears when the work for a request starts and how it finishes.
 */
package unnamed;

public interface RequestListener {
    void onStart(RequestContext context);

    void onFinish(RequestContext context, boolean succeeded);
}
