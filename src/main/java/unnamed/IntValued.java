/*
 * A value with an integer code.
 */
package unnamed;

public interface IntValued {
    int getValue();
}
