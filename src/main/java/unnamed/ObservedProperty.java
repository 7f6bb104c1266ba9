/*
 * A property that reports each change of its value to afterChange.
 */
package unnamed;

import java.util.Objects;

public class ObservedProperty {
    public Object value;

    public ObservedProperty(Object initialValue) {
        this.value = initialValue;
    }

    public final void set(Object newValue) {
        final Object oldValue = value;
        value = newValue;
        if (!Objects.equals(oldValue, newValue)) {
            afterChange(oldValue, newValue);
        }
    }

    protected void afterChange(Object oldValue, Object newValue) {
    }
}
