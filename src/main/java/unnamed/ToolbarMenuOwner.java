/*
 * The owner of a toolbar's menu: its clicks go to the window callback.
 */
package unnamed;

import android.view.Window;

public class ToolbarMenuOwner {
    public Window.Callback windowCallback;

    public ToolbarMenuOwner(Window.Callback windowCallback) {
        this.windowCallback = windowCallback;
    }
}
