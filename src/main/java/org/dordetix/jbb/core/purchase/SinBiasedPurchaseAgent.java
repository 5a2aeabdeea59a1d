/*
 * Maps a uniform integer, read as degrees, through absolute sine onto barcode indexes.
 */
package org.dordetix.jbb.core.purchase;

import org.dordetix.jbb.util.random.UniformRandom;

public class SinBiasedPurchaseAgent extends PurchaseAgentArrayBased {

    public SinBiasedPurchaseAgent() {
        random = new UniformRandom(0, Integer.MAX_VALUE) {
            @Override
            public long nextLong() {
                return generateBiasedIndex(super.nextLong());
            }
        };
    }

    private long generateBiasedIndex(long x) {
        // Example: x = 30 gives 0.5, which with 101 barcodes rounds to index 50.
        double y = Math.abs(Math.sin(x * Math.PI / 180));
        return Math.round(y * (barcodes.size() - 1));
    }

}
