/*
 * Immutable left, top, right and bottom insets that convert to and from android.graphics.Insets.
 * All-zero values built through of collapse to the shared EMPTY instance, and equality is by the
 * four sides.
 */
package unnamed;

import android.graphics.Insets;

public final class InsetsCompat {

    public static final InsetsCompat EMPTY = new InsetsCompat(0, 0, 0, 0);

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public InsetsCompat(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Takes the larger value per side, e.g. (10, 0, 5, 0) and (4, 8, 5, 0) give (10, 8, 5, 0); two
     * EMPTY inputs give EMPTY again.
     */
    public static InsetsCompat union(final InsetsCompat first, final InsetsCompat second) {
        return InsetsCompat.of(Math.max(first.left, second.left),
                Math.max(first.top, second.top),
                Math.max(first.right, second.right),
                Math.max(first.bottom, second.bottom));
    }

    /**
     * Returns the shared EMPTY for all-zero sides instead of allocating, so only non-zero insets
     * get a fresh instance.
     */
    public static InsetsCompat of(int left, int top, int right, int bottom) {
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            return EMPTY;
        } else {
            return new InsetsCompat(left, top, right, bottom);
        }
    }

    public static InsetsCompat fromPlatform(Insets insets) {
        return of(insets.left, insets.top, insets.right, insets.bottom);
    }

    public final Insets toPlatform() {
        return Insets.of(this.left, this.top, this.right, this.bottom);
    }

    /**
     * Needs the exact same class and all four sides equal, so a zero instance made through the
     * public constructor equals EMPTY without being the same object.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other != null && this.getClass() == other.getClass()) {
            final InsetsCompat insets = (InsetsCompat)other;
            return this.bottom != insets.bottom ? false : (this.left != insets.left ? false : (this.right != insets.right ? false : this.top == insets.top));
        } else {
            return false;
        }
    }

    public final int hashCode() {
        // Folds the sides with multiplier 31, e.g. (1, 2, 3, 4) gives ((1*31+2)*31+3)*31+4 =
        // 31810.
        return ((this.left * 31 + this.top) * 31 + this.right) * 31 + this.bottom;
    }

    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Insets{left=");
        sb.append(this.left);
        sb.append(", top=");
        sb.append(this.top);
        sb.append(", right=");
        sb.append(this.right);
        sb.append(", bottom=");
        sb.append(this.bottom);
        sb.append('}');
        return sb.toString();
    }
}
