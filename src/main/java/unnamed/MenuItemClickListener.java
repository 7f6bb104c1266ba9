/*
 * Forwards every menu item click to the host's window callback through onMenuItemSelected with 0
 * as first argument, returning its handled result.
 */
package unnamed;

import android.view.MenuItem;

public final class MenuItemClickListener implements MenuClickHandler {
    public final ToolbarMenuOwner menuHost;

    public MenuItemClickListener(ToolbarMenuOwner menuHost) {
        this.menuHost = menuHost;
    }


    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return this.menuHost.windowCallback.onMenuItemSelected(0, menuItem);
    }
}
