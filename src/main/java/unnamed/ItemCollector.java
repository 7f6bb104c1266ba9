/*
 * Fills or extracts item lists from an ItemSource; DEFAULT_INSTANCE is NoOpCollector.
 */
package unnamed;

import java.util.List;

public interface ItemCollector {

    NoOpCollector DEFAULT_INSTANCE = new NoOpCollector();

    void populate(ItemSource containerView, List outputList);

    List extract(ItemSource containerView);

}
