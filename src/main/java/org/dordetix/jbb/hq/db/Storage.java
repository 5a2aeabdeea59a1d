package org.dordetix.jbb.hq.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.Lock;
import java.util.function.Predicate;

import org.dordetix.jbb.core.Measurable;
import org.dordetix.jbb.core.Topology;
import org.dordetix.jbb.core.generator.CustomerGenerator;
import org.dordetix.jbb.core.generator.ProductGenerator;
import org.dordetix.jbb.core.locks.DelegateLockManager;
import org.dordetix.jbb.core.locks.LockManager;
import org.dordetix.jbb.core.locks.LockManagerType;
import org.dordetix.jbb.core.locks.ProfileLockManager;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.HQStatistics;
import org.dordetix.jbb.hq.entity.Customer;
import org.dordetix.jbb.hq.entity.CustomerProfile;
import org.dordetix.jbb.hq.entity.Product;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.entity.ReceiptLine;
import org.dordetix.jbb.infra.snapshot.Snapshottable;
import org.dordetix.jbb.sm.InstallmentPurchase;
import org.dordetix.jbb.sm.SupermarketUtil;
import org.dordetix.jbb.sm.entity.InStorePickupOrder;
import org.dordetix.jbb.sm.entity.Order;
import org.dordetix.jbb.sm.entity.ShippingOrder;
import org.dordetix.jbb.sm.inventory.Inventory;
import org.dordetix.jbb.sp.Invoice;
import org.dordetix.jbb.util.JbbProperties;

/**
 * All state of one HQ: customers with their credit and profiles, the product catalogue, the
 * latest receipts and supplier invoices, installment purchases, queued online orders, product
 * review scores and the mirror of the stock of each of its supermarkets. It is what a snapshot of
 * the HQ saves.
 */
public class Storage implements Snapshottable, Measurable {
    private static final long serialVersionUID = -3216517391424117361L;

    /**
     * These are the live counters; HQ.getStatistics hands out copies of them.
     */
    private final HQStatistics statistics = new HQStatistics();

    /**
     * customers, customerHQs and products are written only in the constructor and only read
     * afterwards.
     */
    private final Map<Long, Customer> customers = new HashMap<>();
    /** Name of the HQ each customer belongs to. */
    private final Map<Long, String> customerHQs = new HashMap<>();
    /**
     * Keyed by customer id, and changed only under that customer's lock from creditLocks.
     */
    private final Map<Long, Credit> credits = new ConcurrentHashMap<>();
    private final Map<Long, CustomerProfile> profiles = new ConcurrentHashMap<>();
    /** Locks of the credits and of the review scores, by customer and by barcode. */
    private transient LockManager<Long> creditLocks = newLockManager();
    /**
     * Both lock managers are transient and are built anew by postRecover after a snapshot is
     * restored.
     */
    private transient LockManager<Long> reviewLocks = newLockManager();
    private final Map<Long, Product> products = new HashMap<>();

    /** The latest receipts; a new receipt replaces the oldest once the purge threshold is reached. */
    private final AtomicReferenceArray<Receipt> receipts;
    /**
     * Counts every receipt ever added and is never reset. Receipt number n lives in slot n modulo
     * the array length.
     */
    private final AtomicLong receiptsAdded = new AtomicLong();
    /** The latest supplier invoices, kept for data mining. */
    private final AtomicReferenceArray<Invoice> invoices;
    /**
     * Invoices use the same numbering as receipts.
     */
    private final AtomicLong invoicesAdded = new AtomicLong();
    /** Supplier invoices not paid yet. */
    private final Queue<Invoice> unpaidInvoices = new ConcurrentLinkedQueue<>();

    private final Queue<InstallmentPurchase> installmentPurchases = new ConcurrentLinkedQueue<>();
    private final Queue<InstallmentPurchase> defaultedInstallmentPurchases = new ConcurrentLinkedQueue<>();
    private final Queue<InStorePickupOrder> pickupOrders = new ConcurrentLinkedQueue<>();
    private final Queue<ShippingOrder> shippingOrders = new ConcurrentLinkedQueue<>();

    /**
     * Ratings by barcode. An entry is created on the first review and never removed.
     */
    private final Map<Long, ReviewScore> reviewScores = new ConcurrentHashMap<>();
    /** Barcodes by their review score, at most getMaxBarcodesPerScore per score. */
    private final Map<Integer, Set<Long>> barcodesByScore = new ConcurrentHashMap<>();

    /**
     * Mirrors exist only for this HQ's supermarkets, keyed by supermarket name, and all are made
     * in the constructor.
     */
    private final Map<String, Map<Long, AtomicLong>> inventoryMirrors = new ConcurrentHashMap<>();
    /**
     * Transient, and null until instrument runs; sample skips the storage values while it is null.
     */
    private transient Probe probe;

    public Storage(String hqName) {
        JbbProperties props = JbbProperties.getInstance();
        // The threshold must be positive, since addReceipt takes the receipt count modulo this
        // length.
        receipts = new AtomicReferenceArray<>(props.getHQAccumulatedReceiptsPurgeThreshold());
        // Must be positive too, for the same modulo in addInvoice.
        invoices = new AtomicReferenceArray<>(props.getNumberOfInvoicesForDataMining());

        CustomerGenerator customerGenerator = new CustomerGenerator();
        // Each credit starts at the customer's limit with nothing reserved.
        for (Customer customer : customerGenerator.generate()) {
            customers.put(customer.getId(), customer);
            credits.put(customer.getId(), new Credit(customer.getCreditLimit()));
        }
        for (Product product : new ProductGenerator().generate()) {
            products.put(product.getBarcode(), product);
        }

        // A local customer belongs to the HQ of his supermarket, a remote one to the next HQ.
        Topology topology = new Topology();
        // Sorted and without duplicates, so every HQ derives the same ring of HQ names whatever
        // order the topology lists the supermarkets in.
        Set<String> hqNames = new TreeSet<>();
        for (String sm : topology.getSMnames()) {
            hqNames.add(topology.getHQNameForSM(sm));
        }
        List<String> hqs = new ArrayList<>(hqNames);
        for (String sm : topology.getSMnames()) {
            String hq = topology.getHQNameForSM(sm);
            // Takes the next HQ in the ring, wrapping at the end. With HQs A, B and C, remote
            // customers of A's supermarkets belong to B, and those of C's belong to A. With one
            // HQ, both kinds belong to it.
            String remoteHq = hqs.get((hqs.indexOf(hq) + 1) % hqs.size());
            for (Long id : customerGenerator.getLocalCustomerIDsForSM(sm)) {
                customerHQs.put(id, hq);
            }
            for (Long id : customerGenerator.getRemoteCustomerIDsForSM(sm)) {
                customerHQs.put(id, remoteHq);
            }
        }

        // Every supermarket starts with the same generated stock, so the mirrors need not ask.
        Collection<String> sms = topology.getSMforHQ(hqName);
        // An HQ without supermarkets gets no mirrors, and no inventory is generated for it.
        if (!sms.isEmpty()) {
            Inventory stock = SupermarketUtil.createInventory();
            for (String sm : sms) {
                // Each supermarket gets its own map and counters, so the mirrors move
                // independently of one another.
                Map<Long, AtomicLong> mirror = new ConcurrentHashMap<>();
                for (Long barcode : stock.toList()) {
                    mirror.put(barcode, new AtomicLong(stock.getQuantity(barcode)));
                }
                inventoryMirrors.put(sm, mirror);
            }
        }
    }

    public HQStatistics getStatistics() {
        return statistics;
    }

    public Customer getCustomer(long customerId) {
        return customers.get(customerId);
    }

    /**
     * The name of the HQ the customer belongs to, or null for an unknown customer.
     */
    public String getCustomerHQ(long customerId) {
        return customerHQs.get(customerId);
    }

    /**
     * Reserves the amount on the customer's credit; false when the credit is short or the customer
     * unknown.
     */
    public boolean reserveCredit(long customerId, BigDecimal amount) {
        return withCredit(customerId, credit -> credit.reserve(amount));
    }

    /**
     * Charges the amount, taking it from what is reserved first; false when the rest would exceed
     * the limit.
     */
    public boolean drawCredit(long customerId, BigDecimal amount) {
        return withCredit(customerId, credit -> credit.draw(amount));
    }

    /**
     * Gives back what is still reserved of the amount, without charging it.
     */
    public void releaseCredit(long customerId, BigDecimal amount) {
        withCredit(customerId, credit -> {
            credit.release(amount);
            return true;
        });
    }

    public void refundCredit(long customerId, BigDecimal amount) {
        withCredit(customerId, credit -> {
            credit.refund(amount);
            return true;
        });
    }

    /**
     * Runs the action on the customer's credit under the customer's lock; false without a credit.
     */
    private boolean withCredit(long customerId, Predicate<Credit> action) {
        // An unknown customer gets false before any lock is taken, so release and refund then do
        // nothing.
        Credit credit = credits.get(customerId);
        if (credit == null) {
            return false;
        }
        // Credit has plain fields, so every change must go through this lock.
        Lock lock = creditLocks.getLock(customerId);
        lock.lock();
        try {
            return action.test(credit);
        } finally {
            lock.unlock();
        }
    }

    /**
     * A lock manager of the type that specjbb.lockManager.type names.
     */
    private static LockManager<Long> newLockManager() {
        JbbProperties props = JbbProperties.getInstance();
        // Any type other than PROFILE gets a DelegateLockManager.
        return props.getLockManagerType() == LockManagerType.PROFILE
                ? new ProfileLockManager<>(props.getLockManagerReferenceType(), props.getLockManagerVerboseLocks())
                : new DelegateLockManager<>(props.getLockManagerReferenceType());
    }

    public CustomerProfile getProfile(long customerId) {
        // The first read stores an empty profile, so this never returns null. Concurrent first
        // reads get the same instance.
        return profiles.computeIfAbsent(customerId, id -> new CustomerProfile());
    }

    public void updateProfile(long customerId, CustomerProfile profile) {
        // Replaces the stored instance; later changes made through an instance returned earlier no
        // longer reach the storage.
        profiles.put(customerId, profile);
    }

    public Product getProduct(long barcode) {
        return products.get(barcode);
    }

    public void addReceipt(Receipt receipt) {
        // getAndIncrement gives each concurrent caller its own number. With 100 slots, receipt n =
        // 249 goes to slot 49 and replaces receipt 149.
        long n = receiptsAdded.getAndIncrement();
        receipts.set((int) (n % receipts.length()), receipt);
        // The statistics count every receipt, including those already overwritten in the array.
        statistics.addReceipt(receipt.getAllBarcodes().size());
    }

    /**
     * A receipt among those kept, or null when there is none yet.
     */
    public Receipt getRandomReceipt() {
        // Until the array is full, only slots 0 to added-1 are filled; with 3 receipts added, one
        // of slots 0 to 2 is picked. The zero check keeps nextInt from getting a bound of 0, which
        // throws.
        long kept = Math.min(receiptsAdded.get(), receipts.length());
        if (kept == 0) {
            return null;
        }
        return receipts.get(ThreadLocalRandom.current().nextInt((int) kept));
    }

    /**
     * The latest receipt that passes the filter among those kept, or null when there is none.
     */
    public Receipt getLatestReceipt(Predicate<Receipt> filter) {
        List<Receipt> found = findLatestReceipts(filter, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The latest receipts with lines of the given supermarket, newest first, at most count.
     */
    public List<Receipt> getLatestReceipts(String sm, int count) {
        return findLatestReceipts(receipt -> !receipt.getLines().get(sm).isEmpty(), count);
    }

    private List<Receipt> findLatestReceipts(Predicate<Receipt> filter, int count) {
        List<Receipt> result = new ArrayList<>();
        // Walks from the newest receipt back to the oldest still in the array. With 250 added and
        // 100 slots, n runs from 249 down to 150. With none added, last is -1 and nothing is read.
        long last = receiptsAdded.get() - 1;
        long first = Math.max(0, last - receipts.length() + 1);
        for (long n = last; n >= first && result.size() < count; n--) {
            Receipt receipt = receipts.get((int) (n % receipts.length()));
            // Slots not written yet hold null.
            if (receipt != null && filter.test(receipt)) {
                result.add(receipt);
            }
        }
        return result;
    }

    /**
     * Keeps the invoice of a delivery until it is paid, and among the latest invoices.
     */
    public void addInvoice(Invoice invoice) {
        // The unpaid queue keeps every invoice until it is polled, even after the ring below has
        // overwritten it.
        unpaidInvoices.add(invoice);
        long n = invoicesAdded.getAndIncrement();
        invoices.set((int) (n % invoices.length()), invoice);
    }

    /**
     * The next invoice to pay, or null when all are paid.
     */
    public Invoice pollUnpaidInvoice() {
        return unpaidInvoices.poll();
    }

    /**
     * The latest invoices delivered to the given supermarket.
     */
    public List<Invoice> getLatestInvoices(String sm) {
        List<Invoice> result = new ArrayList<>();
        // Results follow the slot order, not the age of the invoices.
        for (int i = 0; i < invoices.length(); i++) {
            Invoice invoice = invoices.get(i);
            // sm must not be null. An invoice without a destination never matches.
            if (invoice != null && sm.equals(invoice.getDestinationSupermarket())) {
                result.add(invoice);
            }
        }
        return result;
    }

    public void addInstallmentPurchase(InstallmentPurchase purchase) {
        installmentPurchases.add(purchase);
    }

    /**
     * The installment purchases not paid off, oldest first; a purchase taken out must be given
     * back with addInstallmentPurchase unless it is finished.
     */
    public Queue<InstallmentPurchase> getInstallmentPurchases() {
        // Returns the live queue, not a copy; callers poll from it and re-add to it directly.
        return installmentPurchases;
    }

    /**
     * Installment purchases whose customer could not pay an installment, to be voided.
     */
    public Queue<InstallmentPurchase> getDefaultedInstallmentPurchases() {
        // This is also the live queue.
        return defaultedInstallmentPurchases;
    }

    /**
     * Queues an online order with the orders of its kind.
     */
    public void addOrder(Order order) {
        if (order instanceof InStorePickupOrder) {
            pickupOrders.add((InStorePickupOrder) order);
        } else {
            // Any other order is cast to ShippingOrder. An Order of a third kind throws
            // ClassCastException, and a null order reaches the queue, which throws
            // NullPointerException.
            shippingOrders.add((ShippingOrder) order);
        }
    }

    public InStorePickupOrder pollPickupOrder() {
        return pickupOrders.poll();
    }

    public ShippingOrder pollShippingOrder() {
        return shippingOrders.poll();
    }

    /**
     * Adds a customer's rating of a product, and files the product under its new score.
     */
    public void addReview(long barcode, int rating) {
        JbbProperties props = JbbProperties.getInstance();
        // Created once per barcode even when first reviews race; the update itself runs under the
        // barcode's lock below.
        ReviewScore score = reviewScores.computeIfAbsent(barcode, b -> new ReviewScore());
        int before;
        int after;
        Lock lock = reviewLocks.getLock(barcode);
        lock.lock();
        try {
            // before and after are read under the same lock as the update, so they bracket this
            // rating.
            before = score.get();
            score.add(rating, props.getReviewScoreBucketSize());
            after = score.get();
        } finally {
            lock.unlock();
        }
        if (before != after) {
            Set<Long> old = barcodesByScore.get(before);
            // The old set may be missing, or may lack the barcode, if it was full when the barcode
            // reached that score.
            if (old != null) {
                old.remove(barcode);
            }
        }
        // When the score did not change, adding again leaves the set as it is.
        Set<Long> current = barcodesByScore.computeIfAbsent(after, s -> ConcurrentHashMap.newKeySet());
        // When the set for this score is full, the barcode is not filed, and getProductWithScore
        // cannot return it for that score. Its score is still kept in reviewScores.
        if (current.size() < props.getMaxBarcodesPerScore()) {
            current.add(barcode);
        }
    }

    /**
     * The average rating of the product, 0 when nobody rated it.
     */
    public int getCustomerReviewScore(long barcode) {
        // An unrated barcode gets 0 without creating a score entry.
        ReviewScore score = reviewScores.get(barcode);
        if (score == null) {
            return 0;
        }
        Lock lock = reviewLocks.getLock(barcode);
        lock.lock();
        try {
            return score.get();
        } finally {
            lock.unlock();
        }
    }

    /**
     * A product rated with the given score, or null when there is none.
     */
    public Long getProductWithScore(int score) {
        Set<Long> barcodes = barcodesByScore.get(score);
        if (barcodes != null) {
            // Returns the first barcode the set's iteration yields; the barcodes have no ordering
            // among them.
            for (Long barcode : barcodes) {
                return barcode;
            }
        }
        return null;
    }

    /**
     * The live quantities by barcode the HQ believes the supermarket holds, or null for a
     * supermarket of another HQ.
     */
    public Map<Long, AtomicLong> getInventoryMirror(String sm) {
        return inventoryMirrors.get(sm);
    }

    /**
     * Moves a quantity of a product in or out of the mirror of a supermarket of this HQ.
     */
    public void adjustInventoryMirror(String sm, long barcode, long delta) {
        Map<Long, AtomicLong> mirror = inventoryMirrors.get(sm);
        // A supermarket of another HQ is ignored.
        if (mirror != null) {
            // An unknown barcode starts at 0. Nothing keeps the quantity from going below zero.
            mirror.computeIfAbsent(barcode, b -> new AtomicLong()).addAndGet(delta);
        }
    }

    /**
     * Moves the lines of a receipt in or out of the mirrors of the supermarkets whose stock they
     * used.
     */
    public void adjustInventoryMirror(Receipt receipt, HQ.SMInventoryDirection direction) {
        int sign = direction == HQ.SMInventoryDirection.IN ? 1 : -1;
        // Lines for supermarkets of other HQs are skipped by the overload above.
        for (String sm : receipt.getLines().keySet()) {
            for (ReceiptLine line : receipt.getLines().get(sm)) {
                adjustInventoryMirror(sm, line.getBarcode(), sign * line.getQuantity());
            }
        }
    }

    @Override
    public void instrument(Probe probe) {
        this.probe = probe;
        // Must run before sample for the storage values to reach the probe.
        creditLocks.instrument(probe.getChild("customers").getChild("lockmanager"));
        reviewLocks.instrument(probe.getChild("productReview").getChild("lockmanager"));
    }

    @Override
    public void sample() {
        creditLocks.sample();
        reviewLocks.sample();
        if (probe != null) {
            // Counts the receipts still kept, at most the array length.
            probe.sample("storage.receipts.outstanding", Math.min(receiptsAdded.get(), receipts.length()));
            probe.sample("storage.installmentPurchases.outstanding", installmentPurchases.size());
            probe.sample("storage.invoices.outstanding", unpaidInvoices.size());
            probe.sample("storage.shippingOrders.outstanding", shippingOrders.size());
            probe.sample("storage.instorePickups.outstanding", pickupOrders.size());
            probe.sample("storage.productReview.barcodesToScore.size", reviewScores.size());
            probe.sample("storage.productReview.scoreToBarcodes.size", barcodesByScore.size());
            BigDecimal credit = BigDecimal.ZERO;
            // Reports the credit still reserved across all customers, not what was charged.
            for (Credit c : credits.values()) {
                credit = credit.add(c.getReserved());
            }
            probe.sample("customers.credit", credit.doubleValue());
        }
    }

    @Override
    public void preSnapshot() {
        // nothing to flush
    }

    @Override
    public void postSnapshot() {
        // nothing to resume
    }

    @Override
    public void postRecover() {
        // The lock managers are transient, so a recovered storage would otherwise have none. The
        // new ones also pick up the current properties.
        creditLocks = newLockManager();
        reviewLocks = newLockManager();
    }

    /**
     * Credit card account of one customer. Purchases drawn are settled with the card company, so
     * only what is reserved and not drawn yet, such as open installments, counts against the limit.
     * The storage holds the customer's lock from creditLocks around each call.
     */
    private static final class Credit implements java.io.Serializable {
        private static final long serialVersionUID = 1487326610384528174L;

        private final BigDecimal limit;
        private BigDecimal reserved = BigDecimal.ZERO;
        /** What the customer was charged, less the refunds. */
        private BigDecimal balance = BigDecimal.ZERO;

        Credit(BigDecimal limit) {
            this.limit = limit;
        }

        BigDecimal getReserved() {
            return reserved;
        }

        boolean reserve(BigDecimal amount) {
            // Reaching exactly the limit is allowed. With a limit of 100 and 70 reserved,
            // reserving 30 succeeds and 31 fails.
            if (reserved.add(amount).compareTo(limit) > 0) {
                return false;
            }
            reserved = reserved.add(amount);
            return true;
        }

        boolean draw(BigDecimal amount) {
            // Takes what it can from the reserve, and only the rest counts against the limit. With
            // a limit of 100 and 10 reserved, drawing 50 leaves 0 reserved, while drawing 120
            // fails because 110 exceeds 100. The balance is never checked against the limit.
            BigDecimal fromReserve = reserved.min(amount);
            BigDecimal stillReserved = reserved.subtract(fromReserve);
            // The part not reserved before must fit beside what stays reserved.
            if (stillReserved.add(amount.subtract(fromReserve)).compareTo(limit) > 0) {
                return false;
            }
            reserved = stillReserved;
            balance = balance.add(amount);
            return true;
        }

        void release(BigDecimal amount) {
            // Never goes below zero: releasing 50 with 30 reserved leaves 0.
            reserved = reserved.subtract(reserved.min(amount));
        }

        void refund(BigDecimal amount) {
            // Nothing keeps the balance from going below zero.
            balance = balance.subtract(amount);
        }
    }

    /**
     * Ratings of one product. Once the bucket is full, the older ratings count for half. The
     * storage holds the product's lock from reviewLocks around each call.
     */
    private static final class ReviewScore implements java.io.Serializable {
        private static final long serialVersionUID = -6125468301776915840L;

        private long count;
        private long sum;

        void add(int rating, int bucketSize) {
            // Halving keeps the average but lets new ratings weigh more. With a bucket of 4, count
            // 4 and sum 18 become 2 and 9. The integer division drops odd halves, so a sum of 17
            // becomes 8.
            if (count >= bucketSize) {
                count /= 2;
                sum /= 2;
            }
            count++;
            sum += rating;
        }

        int get() {
            // Rounds half up, so a sum of 7 over a count of 2 gives 4. A count of 0 gives 0 rather
            // than dividing by zero.
            return count == 0 ? 0 : (int) Math.round((double) sum / count);
        }
    }
}
