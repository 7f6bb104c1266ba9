/*
 * Value kinds; inside this enum, String names the constant, not java.lang.String.
 */
package unnamed;

public enum ValueType {
    Number,
    Color,
    String;
}
