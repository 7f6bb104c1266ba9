/*
 * One of a tab icon's observed properties, by its index in TabsScreenIcon.PROPERTIES: a change of
 * the drawable resource name (0) or image URI (2) marks the image for loading again, and a change
 * of the tinting (1), which starts at DEFAULT, updates the drawable shown.
 */
package unnamed;

public final class IconProperty extends ObservedProperty {
    private final TabsScreenIcon owner;
    private final int index;

    public IconProperty(TabsScreenIcon owner, int index) {
        super(null);
        this.owner = owner;
        this.index = index;
    }

    /**
     * The tinting property.
     */
    public IconProperty(TabsScreenIcon owner) {
        super(IconTinting.DEFAULT);
        this.owner = owner;
        this.index = 1;
    }

    @Override
    protected void afterChange(Object oldValue, Object newValue) {
        if (index == 1) {
            owner.updateDrawable();
        } else {
            owner.dirty = true;
        }
    }
}
