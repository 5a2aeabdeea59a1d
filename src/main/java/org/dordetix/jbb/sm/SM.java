/*
 * Runs incoming transactions for one supermarket through the inherited transaction executor, and
 * gives those transactions the services they call back into. Lookups of products, customer HQs and
 * customer profiles try the caches in storage first and ask an HQ on a miss, counting hits and
 * misses on the probe. Purchases draw on the customer pool and on the purchase agent, whose calls
 * lock on the agent. Low stock triggers replenish orders to suppliers split by backend at
 * construction, and stock moves go to the owning HQ as messages.
 */
package org.dordetix.jbb.sm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.dordetix.jbb.core.EntityType;
import org.dordetix.jbb.core.Topology;
import org.dordetix.jbb.core.comm.Incoming;
import org.dordetix.jbb.core.comm.Outgoing;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.collections.HashMultiMap;
import org.dordetix.jbb.core.executor.AbstractBatchExecutor;
import org.dordetix.jbb.core.generator.CustomerGenerator;
import org.dordetix.jbb.core.onlinepurchase.OnlinePurchaseAgent;
import org.dordetix.jbb.core.onlinepurchase.OnlinePurchaseAgentFactory;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.core.purchase.CustomerSpecificPurchaseAgent;
import org.dordetix.jbb.core.purchase.ParetoBiasedPurchaseAgent;
import org.dordetix.jbb.core.purchase.PurchaseAgent;
import org.dordetix.jbb.core.purchase.PurchaseAgentBiased;
import org.dordetix.jbb.core.purchase.PurchaseItem;
import org.dordetix.jbb.core.purchase.SinBiasedPurchaseAgent;
import org.dordetix.jbb.core.purchase.UniformBiasedPurchaseAgent;
import org.dordetix.jbb.core.purchase.UniformPurchaseAgentArrayBased;
import org.dordetix.jbb.core.threadpools.Tiers;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.TransactionException;
import org.dordetix.jbb.core.tx.TransactionExecutor;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.entity.CustomerProfile;
import org.dordetix.jbb.hq.entity.Product;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.entity.ReceiptLine;
import org.dordetix.jbb.hq.tx.request.AdjustHeadQuarterInventoryMessage;
import org.dordetix.jbb.hq.tx.request.GetCustomerProfileRequest;
import org.dordetix.jbb.hq.tx.request.ProductResolveRequest;
import org.dordetix.jbb.hq.tx.request.ResolveCustomerRequest;
import org.dordetix.jbb.hq.tx.request.UpdateCustomerProfileRequest;
import org.dordetix.jbb.hq.tx.response.CustomerProfileResponse;
import org.dordetix.jbb.hq.tx.response.CustomerResolveResponse;
import org.dordetix.jbb.hq.tx.response.ProductResolveResponse;
import org.dordetix.jbb.sm.coupon.GenericCoupon;
import org.dordetix.jbb.sm.coupon.SpecificCoupon;
import org.dordetix.jbb.sm.inventory.Inventory;
import org.dordetix.jbb.sm.storage.SupermarketStorage;
import org.dordetix.jbb.sm.storage.SupermarketStorageImpl;
import org.dordetix.jbb.sm.tx.CustomerProfileException;
import org.dordetix.jbb.sp.tx.request.SupplyProductMessage;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Batch executor for the transactions of one supermarket, owned by one HQ. Besides its storage it
 * holds the customers who shop here, the agents that choose what they buy, and the suppliers it
 * orders from.
 */
public class SM extends AbstractBatchExecutor {

    /**
     * Receives product and customer resolve requests and inventory adjustment messages from this
     * SM.
     */
    private final String owningHQ;
    private final SupermarketStorage storage;
    private final CustomerSelector customerSelector;
    /**
     * Shared by all transactions of this SM; every call to it locks on the agent itself.
     */
    private final PurchaseAgent purchaseAgent;
    private final OnlinePurchaseAgent onlinePurchaseAgent;
    /**
     * Consulted at construction to split the suppliers, and later to map any SM to its HQ.
     */
    private final Topology topology = new Topology();
    /**
     * Suppliers on the same backend, and all the others.
     */
    private final List<String> localSuppliers = new ArrayList<>();
    /**
     * Built without duplicates from the suppliers of every other backend that hosts an SM;
     * localSuppliers takes the topology's list as given.
     */
    private final List<String> remoteSuppliers = new ArrayList<>();

    /**
     * Passes no tiers and no storage, so the SM starts with a new SupermarketStorageImpl.
     */
    public SM(String name, String owningHQ) {
        this(null, name, owningHQ, null);
    }

    public SM(Tiers tiers, String name, String owningHQ, SupermarketStorage storage) {
        super(EntityType.SM, name, tiers);
        this.owningHQ = owningHQ;
        // Without a snapshot to restore from, the SM starts with fresh storage.
        this.storage = storage != null ? storage : new SupermarketStorageImpl();
        // The pool holds this SM's local customer ids followed by its remote ones;
        // CustomerSelector copies the list.
        CustomerGenerator customers = new CustomerGenerator();
        List<Long> ids = new ArrayList<>(customers.getLocalCustomerIDsForSM(name));
        ids.addAll(customers.getRemoteCustomerIDsForSM(name));
        this.customerSelector = new CustomerSelector(ids);
        this.purchaseAgent = createPurchaseAgent(JbbProperties.getInstance().getPurchaseAgentType());
        this.onlinePurchaseAgent = OnlinePurchaseAgentFactory.getOnlinePurchaseAgent();
        // Example: SP1 serves backend B1 and SP2 serves B2, with sm1 on B1 and sm2 and sm3 on B2.
        // For sm1 local is [SP1]; the loop adds SP2 for sm2 and skips it for sm3, giving remote
        // [SP2].
        String backend = topology.getBackendForSM(name);
        localSuppliers.addAll(topology.getSPforBackend(backend));
        for (String sm : topology.getSMnames()) {
            String smBackend = topology.getBackendForSM(sm);
            if (!smBackend.equals(backend)) {
                for (String sp : topology.getSPforBackend(smBackend)) {
                    if (!remoteSuppliers.contains(sp)) {
                        remoteSuppliers.add(sp);
                    }
                }
            }
        }
    }

    /**
     * A type without a case here makes construction fail with IllegalArgumentException.
     */
    private static PurchaseAgent createPurchaseAgent(PurchaseAgent.Type type) {
        switch (type) {
        case UNIFORM_BIAS:
            return new UniformBiasedPurchaseAgent();
        case SIN_CURVE_BIAS:
            return new SinBiasedPurchaseAgent();
        case ARRAY_BASED:
            return new UniformPurchaseAgentArrayBased();
        case ARRAY_BASED_HOT:
            return new PurchaseAgentBiased();
        case PARETO_BIAS:
            return new ParetoBiasedPurchaseAgent();
        case CUSTOMER_SPECIFIC:
            return new CustomerSpecificPurchaseAgent();
        default:
            throw new IllegalArgumentException("Unknown purchase agent type " + type);
        }
    }

    @Override
    public Outgoing execute(int tier, Incoming incoming) throws TransactionException {
        // The incoming item builds its transaction bound to this SM and to a context carrying the
        // link and the tier it arrived on; the executor runs it, and a TransactionException
        // reaches the caller.
        TransactionExecutor executor = getTransactionExecutor();
        Transaction tx = incoming.getTransaction(this, new TransactionContext(getLink(), tier));
        return executor.execute(tx);
    }

    public String getOwningHQname() {
        return owningHQ;
    }

    public SupermarketStorage getStorage() {
        return storage;
    }

    public CustomerSelector getCustomerSelector() {
        return customerSelector;
    }

    public OnlinePurchaseAgent getOnlinePurchaseAgent() {
        return onlinePurchaseAgent;
    }

    /**
     * The HQ that owns the given supermarket.
     */
    public String getHQNameForSM(String sm) {
        return topology.getHQNameForSM(sm);
    }

    /**
     * What the customer buys next. The agents are not thread-safe, so calls are serialized.
     */
    public Collection<PurchaseItem> getNextProducts(CustomerProfile profile) {
        synchronized (purchaseAgent) {
            return purchaseAgent.getNextProducts(profile);
        }
    }

    /**
     * Makes the first hotSetSize of the promoted products the ones customers pick most, as far as
     * the purchase agent favours some products.
     */
    public void updateHotness(List<Long> promoted, int hotSetSize) {
        // Locks the same monitor as getNextProducts, so a change of hotness never runs in the
        // middle of a pick.
        synchronized (purchaseAgent) {
            purchaseAgent.updateHotness(promoted, hotSetSize);
        }
    }

    /**
     * The product from the cache, else resolved by the owning HQ.
     */
    public Product getProduct(TransactionContext ctx, long barcode) {
        Product product = storage.getProductCache().get(barcode);
        // The counter is raised before the HQ is asked, so a miss that then fails still counts as
        // a miss.
        getProbe().inc(product == null ? "productCache.miss" : "productCache.hit");
        if (product == null) {
            Response response = ctx.sendRequest(owningHQ, new ProductResolveRequest(barcode));
            // A response of any other type, or null since instanceof is false for null, throws
            // ProductResolveFailedException and nothing is cached.
            if (!(response instanceof ProductResolveResponse)) {
                throw new ProductResolveFailedException("HQ " + owningHQ + " cannot resolve " + barcode + ": " + response);
            }
            product = ((ProductResolveResponse) response).getProduct();
            storage.getProductCache().put(barcode, product);
        }
        return product;
    }

    /**
     * The HQ the customer belongs to, from the cache, else as the owning HQ tells.
     */
    public String getCustomerHQ(TransactionContext ctx, long customerId) {
        String hq = storage.getCustomerHQCache().get(customerId);
        getProbe().inc(hq == null ? "customerCache.miss" : "customerCache.hit");
        if (hq == null) {
            // Resolved by the owning HQ, not the customer's own; any other response type, or null,
            // throws CustomerProfileException.
            Response response = ctx.sendRequest(owningHQ, new ResolveCustomerRequest(customerId));
            if (!(response instanceof CustomerResolveResponse)) {
                throw new CustomerProfileException("Cannot resolve customer " + customerId + ": " + response);
            }
            hq = ((CustomerResolveResponse) response).getHqName();
            storage.getCustomerHQCache().put(customerId, hq);
        }
        return hq;
    }

    /**
     * The profile from the cache, else fetched from the customer's HQ and cached. A profile the
     * cache evicts for it is written back to its customer's HQ.
     */
    public CustomerProfile getCustomerProfile(TransactionContext ctx, long customerId, String customerHQ) {
        CustomerProfile profile = storage.getCustomerProfileCache().get(customerId);
        getProbe().inc(profile == null ? "customerProfileCache.miss" : "customerProfileCache.hit");
        if (profile == null) {
            // Fetched from the HQ the caller names, not the owning HQ, so customerHQ must be the
            // HQ holding the profile, such as getCustomerHQ returns.
            Response response = ctx.sendRequest(customerHQ, new GetCustomerProfileRequest(customerId));
            if (!(response instanceof CustomerProfileResponse)) {
                throw new CustomerProfileException("Cannot get profile of customer " + customerId + ": " + response);
            }
            profile = ((CustomerProfileResponse) response).getProfile();
            // put returns the evicted entry or null; the new profile is cached before the old one
            // is written back.
            Map.Entry<Long, CustomerProfile> evicted = storage.getCustomerProfileCache().put(customerId, profile);
            if (evicted != null) {
                // Resolving the evicted customer's HQ may itself cost a request to the owning HQ
                // and counts on the customer cache probe; the update's response is not checked.
                ctx.sendRequest(getCustomerHQ(ctx, evicted.getKey()),
                        new UpdateCustomerProfileRequest(evicted.getKey(), evicted.getValue()));
            }
        }
        return profile;
    }

    /**
     * Orders more of the product from a supplier when the stock, counting what is already on the
     * way, fell below the configured share of the smallest starting stock. Most orders go to a
     * supplier on the same backend; with the local percent disabled, any supplier is as likely.
     */
    public void replenishIfNeeded(TransactionContext ctx, long barcode) {
        JbbProperties props = JbbProperties.getInstance();
        Inventory inventory = storage.getInventory();
        // Widening to long before multiplying keeps the product from overflowing int. Example:
        // minimum 100 and threshold 20 give 2000 / 100 = 20; minimum 7 and threshold 10 give 70 /
        // 100 = 0 by truncation.
        long threshold = (long) props.getMinProductQuantity() * props.getOrederQuantityThreshold() / 100;
        // Counting the in-flight quantity keeps each purchase from reordering a product while an
        // earlier order is still on its way.
        if (inventory.getQuantity(barcode) + inventory.getReplenishInFlightQuantity(barcode) >= threshold) {
            return;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // With the percent enabled at 90, nextInt(100) falls below 90 in 90 of 100 draws, so about
        // 90% of orders go local. Disabled, with 1 local and 3 remote, nextInt(4) < 1 holds for
        // one value in four, 25% local.
        List<String> suppliers = remoteSuppliers.isEmpty()
                || (!localSuppliers.isEmpty() && (props.isReplenishPercentEnabled()
                        ? random.nextInt(100) < props.getReplenishLocalPercent()
                        : random.nextInt(localSuppliers.size() + remoteSuppliers.size()) < localSuppliers.size()))
                ? localSuppliers : remoteSuppliers;
        // Reached only when both lists are empty; then nothing is ordered, recorded or counted.
        if (suppliers.isEmpty()) {
            return;
        }
        int min = props.getMinQuantityReplenish();
        // Uniform over min to max inclusive: min 10 and max 20 give nextInt(11), 0 to 10, so 10 to
        // 20. Max must not be below min, or nextInt throws IllegalArgumentException.
        int quantity = min + random.nextInt(props.getMaxQuantityReplenish() - min + 1);
        // Recorded before sending, so later checks already count this order as on its way.
        inventory.updateReplenishInFlightQuantity(barcode, quantity);
        // The supplier is picked uniformly from the chosen list; the message names this SM as the
        // requester.
        ctx.sendMessage(suppliers.get(random.nextInt(suppliers.size())),
                new SupplyProductMessage(getName(), barcode, quantity));
        getProbe().inc("replenish.started");
    }

    /**
     * A receipt of this supermarket, with the next number of its sequence.
     */
    public Receipt newReceipt(long customerId, HashMultiMap<String, ReceiptLine> lines,
            Set<SpecificCoupon> specificCoupons, BigDecimal total, GenericCoupon genericCoupon) {
        // Collects each distinct barcode across all stores in the lines, so a product on several
        // lines appears once.
        Set<Long> barcodes = new HashSet<>();
        for (ReceiptLine line : lines.values()) {
            barcodes.add(line.getBarcode());
        }
        // Every receipt, including those built by reportInventoryMove, takes the next id from
        // storage; its time is wall-clock milliseconds.
        return new Receipt(storage.getNextReceiptId(), getName(), customerId, lines, specificCoupons, barcodes,
                System.currentTimeMillis(), total, genericCoupon);
    }

    /**
     * Tells the owning HQ that these lines moved into or out of the stock of this supermarket, so
     * its mirror of the stock follows.
     */
    public void reportInventoryMove(TransactionContext ctx, long customerId, Collection<ReceiptLine> lines,
            HQ.SMInventoryDirection direction) {
        // An empty move sends no message and uses no receipt id.
        if (lines.isEmpty()) {
            return;
        }
        // The lines are filed under this SM's name and summed into a receipt without coupons,
        // which carries them to the HQ.
        HashMultiMap<String, ReceiptLine> byStore = new HashMultiMap<>();
        byStore.putAll(getName(), lines);
        BigDecimal total = BigDecimal.ZERO;
        for (ReceiptLine line : lines) {
            total = total.add(line.getAmount());
        }
        Receipt receipt = newReceipt(customerId, byStore, new HashSet<>(), total, null);
        ctx.sendMessage(owningHQ, new AdjustHeadQuarterInventoryMessage(receipt, direction));
    }

    @Override
    public void sample() {
        // Base statistics first, then storage, then two gauges from the customer pool: free
        // customers and customers locked by running purchases.
        super.sample();
        storage.sample();
        getProbe().sample("customers.queue", customerSelector.getSize());
        getProbe().sample("customerSelector.active", customerSelector.getActive());
    }

    @Override
    public void instrument(Probe probe) {
        super.instrument(probe);
        storage.instrument(probe);
    }
}
