package org.dordetix.jbb.core.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NavigableMap;

/**
 * Static helpers over collections, maps and mixes.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Applies the function to each element, keeping the iteration order.
     */
    public static <T, E> List<E> map(Collection<T> coll, UnaryFunction<? super T, ? extends E> function) {
        List<E> result = new ArrayList<>(coll.size());
        for (T t : coll) {
            result.add(function.apply(t));
        }
        return result;
    }

    /**
     * Snapshot of the set as a mix: each element is drawn with probability count / total count.
     */
    public static <E> Mix<E> getMix(MultiSet<E> set) {
        ListMix<E> mix = new ListMix<>();
        for (MultiSet.Entry<E> e : set.entrySet()) {
            mix.add(e.getElement(), e.getCount());
        }
        return mix;
    }

    /**
     * Mix of the given elements, element i having weight weights[i].
     */
    public static <E> Mix<E> getFixedMix(E[] elements, int[] weights) {
        ListMix<E> mix = new ListMix<>();
        // Iterates over elements, so weights must be at least as long; extra weights are ignored.
        for (int i = 0; i < elements.length; i++) {
            mix.add(elements[i], weights[i]);
        }
        return mix;
    }

    /**
     * Sub-map of up to {@code width} keys on each side of {@code key}, plus the key itself if
     * present: a local neighbourhood for fitting around a point.
     */
    public static <K, V> NavigableMap<K, V> getWindow(NavigableMap<K, V> map, K key, int width) {
        K from = key;
        K to = key;
        // Each pass widens the window by one existing key on each side and stops at the ends. With
        // keys 1, 2, 4, 5, 7, key 3 and width 1 give [2, 4]; width 0 gives just the key, if
        // present.
        for (int i = 0; i < width; i++) {
            K lower = map.lowerKey(from);
            K higher = map.higherKey(to);
            from = lower != null ? lower : from;
            to = higher != null ? higher : to;
        }
        return map.subMap(from, true, to, true);
    }
}
