/*
 * The direction of a positioned message, with its wire value.
 */
package unnamed;

public enum DirectionKind {
    IN(0),
    OUT(1),
    INV(2);

    public final int value;

    DirectionKind(int value) {
        this.value = value;
    }
}
