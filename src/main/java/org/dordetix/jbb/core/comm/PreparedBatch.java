package org.dordetix.jbb.core.comm;

import java.util.List;

/**
 * A send fixed in advance: target, tier and items, to be sent as often as the caller likes.
 */
public final class PreparedBatch {

    final String target;
    final int tier;
    /**
     * Kept as given, not copied, so later changes to the list show in later sends.
     */
    final List<? extends Incoming> items;

    PreparedBatch(String target, int tier, List<? extends Incoming> items) {
        this.target = target;
        this.tier = tier;
        this.items = items;
    }

    @Override
    public String toString() {
        return items.size() + " item(s) for " + target + " on tier " + tier;
    }
}
