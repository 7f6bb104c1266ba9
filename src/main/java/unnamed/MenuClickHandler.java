/*
 * Handles a click on a menu item; true means it was handled.
 */
package unnamed;

import android.view.MenuItem;

public interface MenuClickHandler {
    boolean onMenuItemClick(MenuItem menuItem);
}
