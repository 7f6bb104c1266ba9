/*
 * The context a tab icon loads its images in.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;

public class IconContext extends ContextWrapper {
    public IconContext(Context base) {
        super(base);
    }
}
