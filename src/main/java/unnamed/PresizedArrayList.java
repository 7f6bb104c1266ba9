/*
 * Capacity only reserves space; new lists start empty, and negative sizes throw
 * IllegalArgumentException.
 */
package unnamed;

import java.util.ArrayList;

/**
 * ArrayList created with a given initial capacity.
 */
public final class PresizedArrayList extends ArrayList {

    public PresizedArrayList(final int size) {
        super(size);
    }

}
