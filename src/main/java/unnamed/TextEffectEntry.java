/*
 * Immutable pair of a required name and an optional props string, compared by value.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class TextEffectEntry{
   public final String name;
   public final String props;


    public TextEffectEntry(String name, String props) {
        // Throws NullPointerException for a null name, so hashCode can call name.hashCode without
        // a check; props may be null.
        name.getClass();
        this.name = name;
        this.props = props;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TextEffectEntry)) {
            return false;
        }
        TextEffectEntry textEffectEntry = (TextEffectEntry) other;
        if (!Intrinsics.areEqual(this.name, textEffectEntry.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.props, textEffectEntry.props)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Consistent with equals: the name hash times 31 plus the props hash, with a null props
        // counting as 0.
        int result = this.name.hashCode() * 31;
        return result + (this.props == null ? 0 : this.props.hashCode());
    }

    @Override
    public final String toString() {
        return "TextEffectEntry(name=" + this.name + ", props=" + this.props + ")";
    }
}
