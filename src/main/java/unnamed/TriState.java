/*
 * Three-valued flag whose integer codes 0, 1 and 2 are exposed through getValue.
 */
package unnamed;

public enum TriState implements IntValued {
    TRUE(0),
    FALSE(1),
    NULL(2);

    public final int value;

    private TriState(int value) {
        this.value = value;
    }

    @Override
    public final int getValue() {
        return this.value;
    }
}
