/*
 * A callback whose index picks what it does with its result. Index 18 makes the result the source
 * drawable of a tab icon (the target) and updates the drawable shown.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public final class IndexedCallback {
    private final int index;
    private final Object target;

    public IndexedCallback(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    public void invoke(Object result) {
        switch (index) {
            case 18:
                final TabsScreenIcon icon = (TabsScreenIcon) target;
                icon.sourceDrawable = (Drawable) result;
                icon.updateDrawable();
                return;
            default:
                throw new IllegalStateException("No callback of index " + index);
        }
    }
}
