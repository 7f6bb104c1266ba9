/*
 * Makes a Kotlin property reference through a reflection factory.
 */
package unnamed;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.ReflectionFactory;
import kotlin.reflect.KProperty;

public final class PropertyRefs {
    private PropertyRefs() {
    }

    /**
     * Wraps the owner class, property name, JVM signature and flags in a mutable one-receiver
     * property reference, and returns whatever KProperty the given factory makes of it.
     */
    public static KProperty create(Class<?> owner, String name, String signature, int flags,
            ReflectionFactory factory) {
        return factory.mutableProperty1(new MutablePropertyReference1Impl(owner, name, signature, flags));
    }
}
