/*
 * The reflection provider in use.
 */
package unnamed;

public final class ReflectionAccess {
    public static final ReflectionProvider provider = new ReflectionProvider();

    private ReflectionAccess() {
    }
}
