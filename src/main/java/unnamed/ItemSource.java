/*
 * A container whose items an ItemCollector fills or extracts.
 */
package unnamed;

public interface ItemSource {
}
