/*
 * Reflective description of a property: its owner class, name and getter signature.
 */
package unnamed;

public class PropertyMetadata {
    public final Class<?> owner;
    public final String name;
    public final String signature;

    public PropertyMetadata(Class<?> owner, String name, String signature) {
        this.owner = owner;
        this.name = name;
        this.signature = signature;
    }
}
