/*
 * Loads a tab icon's image: the drawable resource of the given name in the app's package, or else
 * the image at the given URI. The callback gets the drawable, or null when neither gives one.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.InputStream;

public final class ImageLoader {
    public void load(IconContext context, String drawableResourceName, String imageUri, IndexedCallback callback) {
        Drawable drawable = null;
        if (drawableResourceName != null) {
            final int id = context.getResources().getIdentifier(drawableResourceName, "drawable", context.getPackageName());
            if (id != 0) {
                drawable = context.getDrawable(id);
            }
        }
        if (drawable == null && imageUri != null) {
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(imageUri))) {
                drawable = Drawable.createFromStream(in, imageUri);
            } catch (Exception e) {
                Logger.error("Cannot load icon image " + imageUri + ": " + e);
            }
        }
        callback.invoke(drawable);
    }
}
