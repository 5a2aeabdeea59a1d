/*
 * Builds batches of buy-one-get-one discounts on random barcodes and keeps issued batches in a
 * concurrent first-in, first-out queue. Creating a batch does not queue it; addDiscountBatch does
 * that. reserveSlot only checks the queue size against the limit, and pollDiscountBatch takes the
 * oldest batch, or null when the queue is empty.
 */
package org.dordetix.jbb.sm.discount;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;

import org.dordetix.jbb.core.generator.ProductGenerator;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Discount agent that puts buy-one-get-one discounts on randomly chosen products, a configured
 * number of products per batch, and keeps at most the configured number of batches in use.
 */
public class BasicDiscountAgent implements DiscountAgent, Serializable {
    private static final long serialVersionUID = 1897349802871626542L;

    private final int minQty;
    private final int maxQty;
    private final int queueSize;
    private final Queue<List<Discount>> batches = new ConcurrentLinkedQueue<>();
    /**
     * The products that may be discounted; regenerated rather than saved in snapshots.
     */
    private transient volatile List<Long> barcodes;

    public BasicDiscountAgent() {
        JbbProperties props = JbbProperties.getInstance();
        minQty = props.getMinDiscountBasicQty();
        maxQty = props.getMaxDiscountBasicQty();
        queueSize = props.getDiscountQueueSize();
    }

    /**
     * Reads the volatile field once so the null check and the return use the same list. The list
     * is generated on first use and again after deserialization.
     */
    private List<Long> getBarcodes() {
        List<Long> list = barcodes;
        if (list == null) {
            list = new ProductGenerator().generateBarcodes();
            barcodes = list;
        }
        return list;
    }

    @Override
    public List<Discount> createDiscountBatch() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        List<Long> candidates = getBarcodes();
        // Inclusive: minQty 1 and maxQty 3 make nextInt(3) yield 0 to 2, so a batch holds 1 to 3
        // discounts.
        int count = minQty + random.nextInt(maxQty - minQty + 1);
        List<Discount> batch = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Drawn with replacement, so a batch may hold equal discounts for one barcode.
            batch.add(new BOGODiscount(candidates.get(random.nextInt(candidates.size()))));
        }
        return batch;
    }

    @Override
    public void addDiscountBatch(List<Discount> issuedDiscounts) {
        batches.add(issuedDiscounts);
    }

    @Override
    public List<Discount> pollDiscountBatch() {
        return batches.poll();
    }

    @Override
    public boolean reserveSlot() {
        return batches.size() < queueSize;
    }
}
