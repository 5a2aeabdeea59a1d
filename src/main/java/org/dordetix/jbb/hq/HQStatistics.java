package org.dordetix.jbb.hq;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Cumulative counts of the purchase receipts an HQ has processed and of the barcodes on them.
 */
public class HQStatistics implements Serializable {
    private static final long serialVersionUID = 3904718214066593542L;

    /**
     * Atomic counters let concurrent transactions count receipts without a lock.
     */
    private final AtomicLong receiptsNum = new AtomicLong();
    private final AtomicLong barcodesNum = new AtomicLong();

    public HQStatistics() {
    }

    /**
     * Copies the current counts of the other statistics.
     */
    public HQStatistics(HQStatistics other) {
        // The two counts are read one after the other, so a receipt added meanwhile may appear in
        // one and not yet in the other.
        receiptsNum.set(other.getReceiptsNum());
        barcodesNum.set(other.getBarcodesNum());
    }

    /**
     * Counts one receipt with the given number of barcodes.
     */
    public void addReceipt(int barcodes) {
        // The two counters are not updated together, so a reader can see the receipt before its
        // barcodes.
        receiptsNum.incrementAndGet();
        barcodesNum.addAndGet(barcodes);
    }

    public long getReceiptsNum() {
        return receiptsNum.get();
    }

    public long getBarcodesNum() {
        return barcodesNum.get();
    }

    @Override
    public String toString() {
        return "HQStatistics{receipts=" + getReceiptsNum() + ", barcodes=" + getBarcodesNum() + "}";
    }
}
