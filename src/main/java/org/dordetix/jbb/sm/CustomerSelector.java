package org.dordetix.jbb.sm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The pool of customers that shop in one supermarket. A customer is locked while one of his
 * purchases runs, so one customer never makes two purchases at once.
 */
public class CustomerSelector {

    private final List<Long> available;
    /**
     * Fixed at construction; getActive relies on only taken IDs being released.
     */
    private final int count;

    public CustomerSelector(Collection<Long> customerIDs) {
        this.available = new ArrayList<>(customerIDs);
        this.count = available.size();
    }

    /**
     * Takes a random customer out of the pool, waiting while every customer is locked.
     */
    public synchronized long getAndLockNextCustomerID() {
        // A loop rather than an if: after a wakeup, another thread may already have taken the
        // released customer.
        while (available.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for a customer", e);
            }
        }
        // Swapping with the last element removes it in constant time. Example: pool [5, 7, 9] with
        // index 0 becomes [9, 7].
        int index = ThreadLocalRandom.current().nextInt(available.size());
        int last = available.size() - 1;
        long id = available.get(index);
        available.set(index, available.get(last));
        available.remove(last);
        return id;
    }

    /**
     * Puts a customer locked by {@link #getAndLockNextCustomerID()} back into the pool.
     */
    public synchronized void releaseCustomerID(long id) {
        available.add(id);
        // One customer was added, so waking one waiter is enough. With an empty starting pool,
        // getters wait until some ID is released.
        notify();
    }

    /**
     * Number of customers not locked at the moment.
     */
    public synchronized int getSize() {
        return available.size();
    }

    /**
     * Number of customers locked at the moment.
     */
    public synchronized int getActive() {
        return count - available.size();
    }
}
