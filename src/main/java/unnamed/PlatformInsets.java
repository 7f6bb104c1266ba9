/*
 * Makes android.graphics.Insets from four sides.
 */
package unnamed;

import android.graphics.Insets;

public final class PlatformInsets {
    private PlatformInsets() {
    }

    public static Insets create(int left, int top, int right, int bottom) {
        return Insets.of(left, top, right, bottom);
    }
}
