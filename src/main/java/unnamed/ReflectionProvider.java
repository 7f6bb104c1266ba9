/*
 * Turns recorded property references into property metadata.
 */
package unnamed;

public class ReflectionProvider {
    public PropertyMetadata toProperty(PropertyDescriptor descriptor) {
        return new PropertyMetadata(descriptor.owner, descriptor.name, descriptor.signature);
    }
}
