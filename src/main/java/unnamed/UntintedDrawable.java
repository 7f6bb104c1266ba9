/*
 * Shows a drawable with its own colours: tints and colour filters set on it are ignored.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.BlendMode;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

public final class UntintedDrawable extends DrawableWrapper {
    public UntintedDrawable(Drawable drawable) {
        super(drawable);
    }

    @Override
    public void setTintList(ColorStateList tint) {
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
    }

    @Override
    public void setTintBlendMode(BlendMode blendMode) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }
}
