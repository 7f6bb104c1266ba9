/*
 * How a tab icon is tinted: DEFAULT follows the tab's tint, ORIGINAL keeps the image's own colours.
 */
package unnamed;

public enum IconTinting {
    DEFAULT,
    ORIGINAL;
}
