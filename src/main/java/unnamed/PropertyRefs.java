/*
 * Makes property metadata from a property reference through a reflection provider.
 */
package unnamed;

public final class PropertyRefs {
    private PropertyRefs() {
    }

    public static PropertyMetadata create(Class<?> owner, String name, String signature, int flags,
            ReflectionProvider provider) {
        return provider.toProperty(new PropertyDescriptor(owner, name, signature, flags));
    }
}
