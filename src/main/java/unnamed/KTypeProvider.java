/*
 * A callback with no arguments; a tab icon calls it when its drawable changes.
 */
package unnamed;

public interface KTypeProvider {
    void invoke();
}
