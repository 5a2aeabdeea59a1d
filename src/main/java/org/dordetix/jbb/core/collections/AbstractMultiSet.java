/*
 * Counts occurrences per element in one backing map. Adding with any signed count goes through a
 * single compute call, so both remove methods are adds with a negated count. Each setCount
 * overload uses the map's conditional putIfAbsent, replace and remove to make compare-and-set
 * updates. Size sums the counts on every call, and entrySet copies each count into a fixed
 * CountEntry.
 */
package org.dordetix.jbb.core.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * MultiSet kept as a map from each element to its positive count; an element whose count reaches
 * 0 is dropped. The map type decides thread safety.
 */
abstract class AbstractMultiSet<E> implements MultiSet<E>, Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<E, Integer> counts;

    protected AbstractMultiSet(Map<E, Integer> counts) {
        this.counts = counts;
    }

    @Override
    public void add(E elem) {
        add(elem, 1);
    }

    @Override
    public void add(E elem, int count) {
        // Read, add and store happen in one compute call, which is atomic per key on a map such as
        // ConcurrentHashMap. A sum of 0 or less returns null, and that removes the entry: count 2
        // plus -3 gives -1, so the element is dropped rather than stored with a negative count.
        counts.compute(elem, (e, old) -> {
            int n = (old == null ? 0 : old) + count;
            return n > 0 ? n : null;
        });
    }

    @Override
    public void addAll(Collection<E> coll) {
        addAll(coll, 1);
    }

    @Override
    public void addAll(Collection<E> coll, int count) {
        for (E e : coll) {
            add(e, count);
        }
    }

    @Override
    public boolean contains(Object object) {
        return counts.containsKey(object);
    }

    @Override
    public int count(Object object) {
        Integer c = counts.get(object);
        return c == null ? 0 : c;
    }

    @Override
    public Set<E> elementSet() {
        return counts.keySet();
    }

    /**
     * A snapshot of the distinct elements with their counts.
     */
    @Override
    public Set<MultiSet.Entry<E>> entrySet() {
        Set<MultiSet.Entry<E>> result = new LinkedHashSet<>();
        for (Map.Entry<E, Integer> e : counts.entrySet()) {
            result.add(new CountEntry<>(e.getKey(), e.getValue()));
        }
        return result;
    }

    @Override
    public void remove(E elem) {
        // Removing an absent element computes 0 + -1 = -1, so nothing is stored.
        add(elem, -1);
    }

    @Override
    public void remove(E elem, int count) {
        add(elem, -count);
    }

    @Override
    public void clear() {
        counts.clear();
    }

    /**
     * Total of all counts, not the number of distinct elements.
     */
    @Override
    public int size() {
        int size = 0;
        // Walks every entry on each call, so the cost grows with the number of distinct elements.
        for (int c : counts.values()) {
            size += c;
        }
        return size;
    }

    @Override
    public boolean isEmpty() {
        return counts.isEmpty();
    }

    @Override
    public boolean setCount(E element, int oldCount, int newCount) {
        // An oldCount of 0 means the element must be absent. A newCount of 0 then only checks
        // that, and putIfAbsent succeeds only if no other caller added the element first.
        if (oldCount == 0) {
            return newCount == 0 ? !counts.containsKey(element) : counts.putIfAbsent(element, newCount) == null;
        }
        // Conditional remove and replace act only while the stored count still equals oldCount, so
        // a stale oldCount returns false and changes nothing.
        return newCount == 0 ? counts.remove(element, oldCount) : counts.replace(element, oldCount, newCount);
    }

    /**
     * Returns the previous count.
     */
    @Override
    public int setCount(E element, int count) {
        // A count of 0 or less removes the element instead of storing it, which keeps every stored
        // count positive.
        Integer old = count > 0 ? counts.put(element, count) : counts.remove(element);
        return old == null ? 0 : old;
    }

    @Override
    public String toString() {
        return counts.toString();
    }

    /**
     * Holds a copy of the count, so an entry taken from entrySet does not follow later changes.
     */
    private static final class CountEntry<E> implements MultiSet.Entry<E> {
        private final E element;
        private final int count;

        CountEntry(E element, int count) {
            this.element = element;
            this.count = count;
        }

        @Override
        public E getElement() {
            return element;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public String toString() {
            return element + " x " + count;
        }
    }
}
