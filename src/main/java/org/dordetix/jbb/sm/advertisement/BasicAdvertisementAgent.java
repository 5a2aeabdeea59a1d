/*
 * Builds an advertisement from one random category and between minQty and maxQty random barcodes,
 * without any request to HQ. ProductGenerator supplies the candidate categories and barcodes on
 * first use. They are not serialized, so a restored agent rebuilds them on its next call.
 */
package org.dordetix.jbb.sm.advertisement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.dordetix.jbb.core.generator.ProductGenerator;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.entity.Category;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Advertises one random category and a configured number of random products, without asking
 * anyone.
 */
public class BasicAdvertisementAgent extends AbstractAdvertisementAgent {
    private static final long serialVersionUID = 6000367335218187440L;

    private final int minQty;
    private final int maxQty;
    /**
     * What may be advertised; regenerated rather than saved in snapshots.
     */
    private transient volatile List<Long> barcodes;
    private transient volatile List<Category> categories;

    public BasicAdvertisementAgent() {
        JbbProperties props = JbbProperties.getInstance();
        minQty = props.getMinAdvertisementBasicQty();
        maxQty = props.getMaxAdvertisementBasicQty();
    }

    @Override
    public IssuedAdvertisement createAdvertisementBatch(TransactionContext txContext, SM sm) {
        // Categories are assigned before the volatile barcodes field, so a thread that sees
        // barcodes non-null also sees categories.
        if (barcodes == null) {
            JbbProperties props = JbbProperties.getInstance();
            ProductGenerator generator = new ProductGenerator();
            categories = generator.generateCategories(props.getNumberOfCategories(), props.getRandomSeed());
            barcodes = generator.generateBarcodes();
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // The range is inclusive: with minQty 2 and maxQty 5, nextInt(4) yields 0 to 3, giving 2
        // to 5 barcodes. A maxQty below minQty makes nextInt throw.
        int count = minQty + random.nextInt(maxQty - minQty + 1);
        List<Long> advertised = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Drawn with replacement, so a barcode may appear more than once.
            advertised.add(barcodes.get(random.nextInt(barcodes.size())));
        }
        return new IssuedAdvertisement(categories.get(random.nextInt(categories.size())), advertised);
    }
}
