package org.dordetix.jbb.sm.discount;

import java.util.List;

/**
 * Discounts flow create, add, poll; reserveSlot only advises, so callers must tolerate creating a
 * batch with no real room.
 */
public interface DiscountAgent {
    /**
     * This makes a batch of discounts not yet scheduled for use.
     *
     * @return a batch of issued, but not yet scheduled discounts.
     */
    public List<Discount> createDiscountBatch();

    /**
     * Adds the issued batch to the DiscountAgent for use later.
     *
     * @param issuedDiscounts  Issued, but not yet used discounts.
     */
    public void addDiscountBatch(List<Discount> issuedDiscounts);

    /**
     * This removes a batch of discounts.
     *
     * @return A batch of discounts which is now being used.
     */
    public List<Discount> pollDiscountBatch();

    /**
     * This checks to see if there is a "slot" for a discount.
     * False positives are OK.
     *
     * @return True if there might be a slot, false if there is definitely not a slot.
     */
    public boolean reserveSlot();
}
