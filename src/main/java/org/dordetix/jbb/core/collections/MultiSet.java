package org.dordetix.jbb.core.collections;

import java.util.Collection;
import java.util.Set;

/**
 * Represents a set of objects of generic type E.
 * Object 'populations' in the MultiSet are
 * limited to have non-negative integer weights.
 *
 */

public interface MultiSet<E> {
    /**
     * Adds one occurrence of the element, raising its count by one.
     */
    public void add(final E elem);

    public void add(final E elem, final int count);

    public void addAll(final Collection<E> coll);

    public void addAll(final Collection<E> coll, final int count);

    public boolean contains(final Object object);

    public int count(final Object object);

    public Set<E> elementSet();

    public Set<Entry<E>> entrySet();

    public void remove(final E elem);

    public void remove(E elem, final int count);

    public void clear();

    public int size();

    public boolean isEmpty();

    /**
     * Changes the count only if it currently equals oldCount; the boolean reports whether the
     * change was made.
     */
    public boolean setCount(final E element, final int oldCount, final int newCount);

    /**
     * Sets the count outright regardless of its current value and returns an int result.
     */
    public int setCount(final E element, final int count);

    /**
     * One distinct element paired with its count, as returned by entrySet.
     */
    public interface Entry<E> {
        E getElement();

        int getCount();
    }
}
