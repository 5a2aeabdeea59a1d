package org.dordetix.jbb.core.onlinepurchase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.dordetix.jbb.core.Topology;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Picks where an online order is fulfilled with the configured weights for the same SM, another SM
 * of the same HQ and an SM of another HQ. Other HQs are left out when online purchases are local
 * only; a choice with no SM to offer falls back to the ordering SM.
 */
public class RandomOnlinePurchaseAgent extends AbstractOnlinePurchaseAgent {

    private final Topology topology = new Topology();
    private final int sameSMWeight;
    private final int sameHQWeight;
    private final int otherHQWeight;
    private final int instorePickupPercent;

    public RandomOnlinePurchaseAgent() {
        JbbProperties props = JbbProperties.getInstance();
        sameSMWeight = props.getOnlinePurchaseSameSM();
        sameHQWeight = props.getOnlinePurchaseSameHQ();
        // Local-only sets the other-HQ weight to zero, so nextType never returns DIFFERENT_HQ.
        otherHQWeight = props.getOnlinePurchaseOnlyLocal() ? 0 : props.getOnlinePurchaseOtherHQ();
        instorePickupPercent = props.getOnlinePurchaseInStorePickup();
    }

    @Override
    public String getSM(SM sm) {
        List<String> candidates = new ArrayList<>();
        switch (nextType()) {
            case SAME_HQ:
                candidates.addAll(topology.getSMforHQ(sm.getOwningHQname()));
                // The ordering SM is dropped so SAME_HQ means another SM; an HQ with only this SM
                // leaves no candidates.
                candidates.remove(sm.getName());
                break;
            case DIFFERENT_HQ:
                for (String other : topology.getSMnames()) {
                    // HQ names are compared, so every SM owned by a different HQ is a candidate.
                    if (!sm.getOwningHQname().equals(topology.getHQNameForSM(other))) {
                        candidates.add(other);
                    }
                }
                break;
            default:
                break;
        }
        // SAME_SM, and any choice that found no candidates, gives the ordering SM.
        return candidates.isEmpty() ? sm.getName()
                : candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
    }

    private OnlineType nextType() {
        // Weights form cumulative ranges: with 60, 30 and 10, picks 0..59 give SAME_SM, 60..89
        // SAME_HQ and 90..99 DIFFERENT_HQ. All zero means SAME_SM, as nextInt(0) would throw.
        int total = sameSMWeight + sameHQWeight + otherHQWeight;
        if (total == 0) {
            return OnlineType.SAME_SM;
        }
        int pick = ThreadLocalRandom.current().nextInt(total);
        if (pick < sameSMWeight) {
            return OnlineType.SAME_SM;
        }
        return pick < sameSMWeight + sameHQWeight ? OnlineType.SAME_HQ : OnlineType.DIFFERENT_HQ;
    }

    @Override
    public boolean isInstorePickup() {
        // Picks 0..99, so 0 never picks up in store and 100 always does.
        return ThreadLocalRandom.current().nextInt(100) < instorePickupPercent;
    }
}
