package org.dordetix.jbb.core.collections;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A Mix over a list of weighted elements. Weight slots 0..getMixWeight()-1 are laid out element
 * after element, so an element owns as many consecutive slots as its weight, and next() draws a
 * uniform slot.
 */
public class ListMix<E> implements Mix<E> {

    /**
     * Null draws from {@link ThreadLocalRandom}, so a shared mix can be drawn from by many threads.
     */
    private final Random random;
    /**
     * LinkedHashMap keeps insertion order, so keySet and values iterate in step when Slots is
     * built.
     */
    private final Map<E, Integer> weights = new LinkedHashMap<>();
    /**
     * Sum of the stored weights, which are all positive; set keeps it up to date on every change.
     */
    private int totalWeight;
    /**
     * Slot layout built on demand after a change; published as one object so readers never see
     * half of it.
     */
    private volatile Slots<E> slots;

    public ListMix() {
        this(null);
    }

    public ListMix(Random random) {
        this.random = random;
    }

    /**
     * Adds delta to the element's weight; an element whose weight drops to 0 or below is removed.
     */
    public void add(E elem, int delta) {
        Integer old = weights.get(elem);
        set(elem, (old == null ? 0 : old) + delta);
    }

    /**
     * Sets the element's weight; a weight of 0 or below removes the element.
     */
    public void set(E elem, int weight) {
        // Stores a positive weight and removes the element otherwise; either way old is the weight
        // replaced, or null if the element was absent.
        Integer old = weight > 0 ? weights.put(elem, weight) : weights.remove(elem);
        // For example, weight 3 set to -2 adds 0 - 3, lowering the total by 3.
        totalWeight += Math.max(weight, 0) - (old == null ? 0 : old);
        // Drops the layout so the next draw rebuilds it from the new weights.
        slots = null;
    }

    @Override
    public boolean isEmpty() {
        return totalWeight == 0;
    }

    @Override
    public E next() {
        // An empty mix draws null rather than calling nextInt(0), which throws.
        if (totalWeight == 0) {
            return null;
        }
        // A given Random is shared by all callers, while ThreadLocalRandom.current() must be
        // fetched on the drawing thread.
        return get((random == null ? ThreadLocalRandom.current() : random).nextInt(totalWeight));
    }

    @Override
    public int getMixWeight() {
        return totalWeight;
    }

    /**
     * Returns the element owning the given weight slot, or null outside 0..getMixWeight()-1.
     */
    private E get(int slot) {
        if (slot < 0 || slot >= totalWeight) {
            return null;
        }
        Slots<E> s = slots;
        // Concurrent draws may each build a layout from the same weights; the last one stored is
        // kept.
        if (s == null) {
            s = new Slots<>(weights);
            slots = s;
        }
        // The first element whose cumulative weight reaches slot + 1 owns the slot.
        int idx = Arrays.binarySearch(s.bounds, slot + 1);
        // For example, weights 2 and 3 give bounds [2, 5]. Slot 2 searches for 3, misses with
        // insertion point 1, so the second element owns slots 2 to 4.
        return s.elements[idx >= 0 ? idx : -idx - 1];
    }

    private static final class Slots<E> {
        private final E[] elements;
        private final int[] bounds;

        @SuppressWarnings("unchecked")
        Slots(Map<E, Integer> weights) {
            // Index i of elements and bounds refers to the same element, because both follow the
            // map's iteration order.
            elements = (E[]) weights.keySet().toArray();
            bounds = new int[elements.length];
            int sum = 0;
            int i = 0;
            for (int w : weights.values()) {
                sum += w;
                bounds[i++] = sum;
            }
        }
    }
}
