/*
 * The default ItemCollector: it adds nothing and extracts an empty list.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class NoOpCollector implements ItemCollector {
    @Override
    public void populate(ItemSource containerView, List outputList) {
    }

    @Override
    public List extract(ItemSource containerView) {
        return Collections.emptyList();
    }
}
