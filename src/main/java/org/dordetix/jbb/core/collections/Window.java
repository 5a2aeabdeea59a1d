package org.dordetix.jbb.core.collections;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;

/**
 * Keeps the last {@code size} items added; older items drop out as new ones arrive.
 */
public class Window<T> {

    private final int size;
    private final Deque<T> items = new ArrayDeque<>();

    public Window(int size) {
        this.size = size;
    }

    public void add(T item) {
        items.addLast(item);
        // At most one item is removed per add, which keeps the deque at size items. A size of 0 or
        // below keeps none.
        if (items.size() > size) {
            items.removeFirst();
        }
    }

    /**
     * Returns a copy of the items in the window, oldest first.
     */
    public Collection<T> getAll() {
        return new ArrayList<>(items);
    }
}
