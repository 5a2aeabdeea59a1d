package org.dordetix.jbb.sm.tx;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.dordetix.jbb.core.collections.HashMultiMap;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.purchase.PurchaseItem;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.entity.CustomerProfile;
import org.dordetix.jbb.hq.entity.Product;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.entity.ReceiptLine;
import org.dordetix.jbb.hq.tx.request.CheckAndReserveCreditRequest;
import org.dordetix.jbb.hq.tx.request.DrawCreditRequest;
import org.dordetix.jbb.hq.tx.request.PurchaseReceiptMessage;
import org.dordetix.jbb.sm.CustomerSelector;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.ShoppingCart;
import org.dordetix.jbb.sm.ShoppingCartItem;
import org.dordetix.jbb.sm.coupon.CouponFactory;
import org.dordetix.jbb.sm.coupon.GenericCoupon;
import org.dordetix.jbb.sm.coupon.SpecificCoupon;
import org.dordetix.jbb.sm.discount.Discount;
import org.dordetix.jbb.sm.tx.response.InventoryDepletedResponse;
import org.dordetix.jbb.util.JbbProperties;

/**
 * A customer of this supermarket buys what the purchase agent picks. The stock comes from the
 * supermarket itself unless a subclass takes it elsewhere:
 * <ol>
 * <li>lock a customer, learn his HQ and get his profile, which sees the running advertisements;</li>
 * <li>reserve each product picked, skipping those out of stock, with the discount in force and a
 * specific coupon of the customer;</li>
 * <li>take the total, less a generic coupon, from the customer's credit;</li>
 * <li>move the products out, reward the customer with new coupons, and send the receipt to the
 * owning HQ, which mirrors the stock;</li>
 * <li>reorder what runs low, and release the customer.</li>
 * </ol>
 * When the customer cannot pay, the reservations are released and his coupons given back.
 */
public abstract class AbstractPurchaseTransaction extends AbstractTransaction {
    /**
     * Protected so subclasses that take stock or payment elsewhere can reach the supermarket.
     */
    protected final SM sm;

    protected AbstractPurchaseTransaction(SM sm, TransactionContext ctx) {
        super(ctx);
        this.sm = sm;
    }

    @Override
    public Response execute() {
        CustomerSelector selector = sm.getCustomerSelector();
        // Locked before the try: if locking throws, there is nothing to release. Once it is
        // locked, finally releases it on every path.
        long customerId = selector.getAndLockNextCustomerID();
        try {
            return purchase(customerId);
        } finally {
            selector.releaseCustomerID(customerId);
        }
    }

    private Response purchase(long customerId) {
        String customerHQ = sm.getCustomerHQ(ctx, customerId);
        CustomerProfile profile = sm.getCustomerProfile(ctx, customerId, customerHQ);
        // Expired coupons go first, so neither coupon poll below can hand out an expired one.
        profile.removeExpiredCoupons(sm.getProbe());
        // Shown before the products are picked, so running advertisements can shape what the
        // customer buys.
        sm.getStorage().getAdvertisements().show(profile);

        ShoppingCart cart = new ShoppingCart(customerId);
        // Until the stock has moved out, the finally block undoes every reservation, on an early
        // return or an exception.
        boolean movedOut = false;
        try {
            for (PurchaseItem item : sm.getNextProducts(profile)) {
                Product product = sm.getProduct(ctx, item.getBarcode());
                // A non-positive quantity is skipped: reserve would reject a negative one.
                // Reservation is all or nothing, so a result above 0 means the whole quantity is
                // held, and the cart holds only held lines.
                if (item.getQuantity() > 0 && reserve(item.getBarcode(), item.getQuantity()) > 0) {
                    // The discount is read after the reservation, so it is the one in force when
                    // the units are held.
                    cart.add(item.getBarcode(), item.getQuantity(), product, getDiscount(item.getBarcode()));
                }
            }
            // Nothing was reserved, so the finally block has nothing to release.
            if (cart.size() == 0) {
                return failed(new InventoryDepletedResponse("Nothing in stock for customer " + customerId));
            }

            HashMultiMap<String, ReceiptLine> lines = new HashMultiMap<>();
            Set<SpecificCoupon> specificCoupons = new HashSet<>();
            BigDecimal total = BigDecimal.ZERO;
            for (ShoppingCartItem item : cart) {
                BigDecimal amount = price(item);
                // At most one specific coupon per cart line. It is taken out of the profile now
                // and given back if payment fails.
                SpecificCoupon coupon = profile.pollSpecificCoupon(item.getBarcode());
                if (coupon != null) {
                    // Rounded to cents per line. For example, 14.97 times 0.90 is 13.473, which
                    // rounds to 13.47.
                    amount = amount.multiply(coupon.getMultiplier()).setScale(2, RoundingMode.HALF_UP);
                    specificCoupons.add(coupon);
                }
                // Filed under the supermarket whose stock is taken, so a subclass taking stock
                // elsewhere gets its lines sent there.
                lines.put(getStockSM(), new ReceiptLine(item.getBarcode(), item.getQuantity(), amount));
                total = total.add(amount);
            }
            GenericCoupon genericCoupon = profile.pollGenericCoupon();
            if (genericCoupon != null) {
                // The generic coupon applies to the sum of the already-couponed lines. For
                // example, 25.00 times 0.95 is 23.75.
                total = total.multiply(genericCoupon.getMultiplier()).setScale(2, RoundingMode.HALF_UP);
            }

            // Paid before moving out, so a refused payment leaves the stock only reserved, and the
            // finally block releases it.
            Response failure = pay(customerId, customerHQ, total);
            if (failure != null) {
                // The coupons go back to the profile; the reservations are released by the finally
                // block.
                for (SpecificCoupon coupon : specificCoupons) {
                    profile.addSpecificCoupon(coupon);
                }
                if (genericCoupon != null) {
                    profile.addGenericCoupon(genericCoupon);
                }
                return failed(failure);
            }
            for (ShoppingCartItem item : cart) {
                moveOut(item.getBarcode(), item.getQuantity());
            }
            // Set only after every line has moved out. From here on the units are no longer
            // reserved, so the finally block must not unreserve them.
            movedOut = true;
            sm.getProbe().add("coupon.specificApplied", specificCoupons.size());
            sm.getProbe().add("coupon.genericApplied", genericCoupon == null ? 0 : 1);

            // Rewards are based on the total after coupons, the amount actually charged.
            rewardWithCoupons(profile, cart, total);
            Receipt receipt = sm.newReceipt(customerId, lines, specificCoupons, total, genericCoupon);
            // The receipt goes to the owning HQ, which is not necessarily the customer's HQ that
            // was charged.
            ctx.sendMessage(sm.getOwningHQname(), new PurchaseReceiptMessage(receipt));
            afterPurchase(customerId, customerHQ, receipt);
            return new OkResponse();
        } finally {
            if (!movedOut) {
                for (ShoppingCartItem item : cart) {
                    unreserve(item.getBarcode(), item.getQuantity());
                }
            }
        }
    }

    /**
     * The price of a cart item: with a buy-one-get-one discount, every second unit is free.
     */
    private static BigDecimal price(ShoppingCartItem item) {
        // With a discount the customer pays quantity - quantity / 2: 5 units cost 3, and 1 unit
        // costs 1. Any non-null discount counts as buy-one-get-one here.
        int paid = item.getQuantity();
        if (item.getDiscount() != null) {
            paid -= item.getQuantity() / 2;
        }
        return item.getProduct().getPrice().multiply(BigDecimal.valueOf(paid)).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * A generic coupon for a big purchase, and now and then specific coupons for a product bought.
     */
    private void rewardWithCoupons(CustomerProfile profile, ShoppingCart cart, BigDecimal total) {
        JbbProperties props = JbbProperties.getInstance();
        CouponFactory factory = new CouponFactory();
        // Inclusive: a total exactly at the threshold earns the generic coupon.
        if (total.compareTo(BigDecimal.valueOf(props.getGenericCouponIssueThreshold())) >= 0) {
            profile.addGenericCoupon(factory.createGenericCoupon());
            sm.getProbe().inc("coupon.genericIssued");
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (ShoppingCartItem item : cart) {
            // nextInt(100) answers 0..99, so a threshold of 0 never issues a coupon and 100 always
            // does.
            if (random.nextInt(100) < props.getSpecificCouponIssueThresholdPercent()) {
                // Integer arithmetic: 7 units at 30 percent give 2 coupons. 2 units give 0, which
                // is raised to 1.
                int count = Math.max(1, item.getQuantity() * props.getSpecificCouponIssueCountPercent() / 100);
                profile.addSpecificCoupons(item.getBarcode(), factory.createSpecificCoupons(item.getBarcode(), count));
                sm.getProbe().add("coupon.specificIssued", count);
            }
        }
    }

    /**
     * Name of the supermarket whose stock the purchase takes.
     */
    protected String getStockSM() {
        // Also the key of the receipt lines built in purchase.
        return sm.getName();
    }

    /**
     * Reserves all of the quantity or nothing.
     *
     * @return the quantity reserved
     */
    protected int reserve(long barcode, int quantity) {
        return sm.getStorage().getInventory().reserve(barcode, quantity);
    }

    protected void unreserve(long barcode, int quantity) {
        sm.getStorage().getInventory().unreserve(barcode, quantity);
    }

    protected void moveOut(long barcode, int quantity) {
        // The inventory moves all or nothing, so a short answer means nothing moved.
        if (sm.getStorage().getInventory().moveOut(barcode, quantity) < quantity) {
            throw new MoveOutUnreservedItemsException(quantity + " of " + barcode + " were not reserved");
        }
    }

    /**
     * The discount in force for the product, or null.
     */
    protected Discount getDiscount(long barcode) {
        return sm.getStorage().getInventory().getDiscount(barcode);
    }

    /**
     * Charges the customer.
     *
     * @return null when paid, else the response telling why not
     */
    protected abstract Response pay(long customerId, String customerHQ, BigDecimal total);

    /**
     * Reserves the total on the customer's credit and draws it.
     *
     * @return null when drawn, else the HQ's response
     */
    protected Response payInFull(long customerId, String customerHQ, BigDecimal total) {
        // Credit is reserved first and drawn only if the reservation succeeds, both at the
        // customer's HQ.
        Response response = ctx.sendRequest(customerHQ, new CheckAndReserveCreditRequest(customerId, total));
        if (!(response instanceof OkResponse)) {
            return response;
        }
        response = ctx.sendRequest(customerHQ, new DrawCreditRequest(customerId, total));
        return response instanceof OkResponse ? null : response;
    }

    /**
     * What the purchase answers when it fails for the given reason.
     */
    protected Response failed(Response reason) {
        // By default the reason is answered unchanged.
        return reason;
    }

    /**
     * Runs after the receipt is sent: reorders the products whose stock runs low.
     */
    protected void afterPurchase(long customerId, String customerHQ, Receipt receipt) {
        // Runs after the stock has moved out, so the check sees the reduced quantity.
        for (long barcode : receipt.getAllBarcodes()) {
            sm.replenishIfNeeded(ctx, barcode);
        }
    }
}
