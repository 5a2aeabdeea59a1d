package org.dordetix.jbb.sm.advertisement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dordetix.jbb.hq.entity.CustomerProfile;
import org.dordetix.jbb.util.JbbProperties;

/**
 * The advertisements running in one supermarket. Each one reaches the profiles of the next
 * customers who shop there, up to the configured number of customers.
 */
public class Advertisements implements Serializable {
    private static final long serialVersionUID = -4313587291271926419L;

    /**
     * Read once at construction; every started advertisement may reach this many customers.
     */
    private final int customerSize = JbbProperties.getInstance().getAdvertisementCustomerSize();
    private final List<Running> running = new ArrayList<>();

    /**
     * An advertisement and the number of customers it may still reach.
     */
    private static final class Running implements Serializable {
        private static final long serialVersionUID = 7059219883346232516L;

        private final IssuedAdvertisement advertisement;
        private int customersLeft;

        private Running(IssuedAdvertisement advertisement, int customersLeft) {
            this.advertisement = advertisement;
            this.customersLeft = customersLeft;
        }
    }

    /**
     * Starting the same advertisement twice adds two entries, each with its own count.
     */
    public synchronized void start(IssuedAdvertisement advertisement) {
        running.add(new Running(advertisement, customerSize));
    }

    /**
     * Stops this very advertisement (not one equal to it).
     */
    public synchronized void stop(IssuedAdvertisement advertisement) {
        for (Iterator<Running> it = running.iterator(); it.hasNext();) {
            // Identity, not equals: batches with equal category and barcodes may run side by side,
            // and stopping one must leave the others running.
            if (it.next().advertisement == advertisement) {
                it.remove();
                return;
            }
        }
    }

    /**
     * Shows the customer every running advertisement that has not yet reached enough customers.
     */
    public synchronized void show(CustomerProfile profile) {
        for (Running r : running) {
            // Entries used up stay in the list until stop is called; they are skipped here.
            if (r.customersLeft > 0) {
                r.customersLeft--;
                for (long barcode : r.advertisement.getBarcodes()) {
                    profile.addAdvertisement(barcode);
                }
            }
        }
    }
}
