/*
 * The Kotlin reflection factory in use.
 */
package unnamed;

import kotlin.jvm.internal.ReflectionFactory;

public final class ReflectionAccess {
    public static final ReflectionFactory provider = new ReflectionFactory();

    private ReflectionAccess() {
    }
}
