package org.dordetix.jbb.hq.tx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dordetix.jbb.core.collections.HashMultiSet;
import org.dordetix.jbb.core.collections.MultiSet;
import org.dordetix.jbb.core.collections.Pair;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.entity.ReceiptLine;
import org.dordetix.jbb.util.JbbProperties;

/**
 * What the data-mining transactions of the HQ share: the receipts they mine and the counting.
 */
final class DataMining {

    private DataMining() {
    }

    /**
     * The latest receipts of the supermarket, as many as the mining needs. A saturating request is
     * counted a success only when answered Ok, so it mines what there is.
     *
     * @throws InsufficientDataForDataMiningException while the HQ has fewer receipts of it, unless
     *         the request saturates
     */
    static List<Receipt> getReceipts(HQ hq, String sm, boolean saturate)
            throws InsufficientDataForDataMiningException {
        // The same configured number is used both as the fetch limit and as the threshold for
        // enough data.
        int needed = JbbProperties.getInstance().getNumberOfReceiptsForDataMining();
        List<Receipt> receipts = hq.getStorage().getLatestReceipts(sm, needed);
        // A saturating request gets whatever is there, which may be an empty list. A
        // non-saturating one fails until a full window of receipts exists.
        if (!saturate && receipts.size() < needed) {
            throw new InsufficientDataForDataMiningException();
        }
        return receipts;
    }

    /**
     * The barcodes each receipt took from the stock of the supermarket.
     */
    static List<Set<Long>> getBaskets(List<Receipt> receipts, String sm) {
        List<Set<Long>> baskets = new ArrayList<>();
        for (Receipt receipt : receipts) {
            // A set, so a barcode on several lines of one receipt counts once in its basket. Only
            // the lines of this supermarket are taken.
            Set<Long> basket = new HashSet<>();
            for (ReceiptLine line : receipt.getLines().get(sm)) {
                basket.add(line.getBarcode());
            }
            baskets.add(basket);
        }
        return baskets;
    }

    /**
     * The elements counted most often, at most count of them, the most frequent first.
     */
    static <E> List<E> mostFrequent(MultiSet<E> counts, int count) {
        return byCount(counts, count, Comparator.<MultiSet.Entry<E>>comparingInt(MultiSet.Entry::getCount).reversed());
    }

    /**
     * The elements counted least often, at most count of them, the least frequent first.
     */
    static <E> List<E> leastFrequent(MultiSet<E> counts, int count) {
        return byCount(counts, count, Comparator.<MultiSet.Entry<E>>comparingInt(MultiSet.Entry::getCount));
    }

    private static <E> List<E> byCount(MultiSet<E> counts, int count, Comparator<MultiSet.Entry<E>> order) {
        // The entries are copied before sorting, so the multiset itself is never reordered.
        // List.sort is stable, so ties keep the entry-set order.
        List<MultiSet.Entry<E>> entries = new ArrayList<>(counts.entrySet());
        entries.sort(order);
        List<E> result = new ArrayList<>();
        // Math.min lets count exceed the number of entries. For example, a count of 5 over 3
        // entries returns all 3. A negative count is not allowed, because subList rejects it.
        for (MultiSet.Entry<E> entry : entries.subList(0, Math.min(count, entries.size()))) {
            result.add(entry.getElement());
        }
        return result;
    }

    /**
     * How often each two of the elements found in most groups, at most the configured number of
     * data-mining results, are found in the same group.
     */
    static <E> MultiSet<Pair<E, E>> countPairsOfMostFrequent(Collection<? extends Collection<E>> groups) {
        MultiSet<E> counts = new HashMultiSet<>();
        for (Collection<E> group : groups) {
            counts.addAll(group);
        }
        // Only the top elements are paired, which keeps the work per group at most the square of
        // the configured limit.
        List<E> elements = mostFrequent(counts, JbbProperties.getInstance().getMaxDataMiningResults());
        MultiSet<Pair<E, E>> pairs = new HashMultiSet<>();
        for (Collection<E> group : groups) {
            // With j > i, each unordered pair is counted once, under one orientation: the element
            // ranked more frequent comes first. For example, with groups {a,b}, {a,b,c} and {a},
            // the counts are a=3, b=2 and c=1. With a limit of 2 this gives (a,b) twice.
            for (int i = 0; i < elements.size(); i++) {
                if (group.contains(elements.get(i))) {
                    for (int j = i + 1; j < elements.size(); j++) {
                        if (group.contains(elements.get(j))) {
                            pairs.add(new Pair<>(elements.get(i), elements.get(j)));
                        }
                    }
                }
            }
        }
        return pairs;
    }
}
