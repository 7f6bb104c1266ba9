/*
 * A property reference as compiled code records it, with its flags, before the reflection
 * provider turns it into PropertyMetadata.
 */
package unnamed;

public final class PropertyDescriptor extends PropertyMetadata {
    public final int flags;

    public PropertyDescriptor(Class<?> owner, String name, String signature, int flags) {
        super(owner, name, signature);
        this.flags = flags;
    }
}
