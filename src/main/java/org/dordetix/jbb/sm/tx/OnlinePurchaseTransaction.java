/*
 * Adapts the shared purchase flow to a stock supermarket that is chosen once, at construction.
 * When that supermarket is this one, the reserve, unreserve, move-out, discount and after-purchase
 * steps use the base class. Otherwise each inventory step becomes a request to the stock
 * supermarket. Payment is in full, and failed() wraps its reason in a rollback response. The
 * after-purchase step ends, unless the zip lookup throws, by sending an order message to the
 * owning HQ.
 */
package org.dordetix.jbb.sm.tx;

import java.math.BigDecimal;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.tx.request.AdjustHeadQuarterInventoryMessage;
import org.dordetix.jbb.hq.tx.request.FindCustomerZipRequest;
import org.dordetix.jbb.hq.tx.request.StoreOrderMessage;
import org.dordetix.jbb.hq.tx.response.FindCustomerZipResponse;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.discount.Discount;
import org.dordetix.jbb.sm.entity.InStorePickupOrder;
import org.dordetix.jbb.sm.entity.Order;
import org.dordetix.jbb.sm.entity.ShippingOrder;
import org.dordetix.jbb.sm.tx.request.MoveoutInventoryRequest;
import org.dordetix.jbb.sm.tx.request.OnlinePurchaseRequest;
import org.dordetix.jbb.sm.tx.request.ReserveInventoryRequest;
import org.dordetix.jbb.sm.tx.request.UnreserveInventoryRequest;
import org.dordetix.jbb.sm.tx.response.MoveoutInventoryResponse;
import org.dordetix.jbb.sm.tx.response.ReserveInventoryResponse;
import org.dordetix.jbb.sm.tx.response.RollbackResponse;

/**
 * A customer of this supermarket orders online and pays in full. The online purchase agent picks
 * the supermarket whose stock fulfils the order: this one, or another one asked through inventory
 * requests (its discounts do not apply then). The order is queued at the owning HQ, for pickup in
 * store or for shipping to the customer's zip code. If the fulfilling supermarket belongs to
 * another HQ, that HQ is told of the stock that left it.
 */
public class OnlinePurchaseTransaction extends AbstractPurchaseTransaction {
    private final String stockSM;
    private final boolean local;
    private final boolean instorePickup;

    public OnlinePurchaseTransaction(SM sm, OnlinePurchaseRequest request, TransactionContext ctx) {
        super(sm, ctx);
        // The agent's choice is fixed here, so every step of one purchase talks to the same
        // supermarket.
        this.stockSM = sm.getOnlinePurchaseAgent().getSM(sm);
        // Name equality decides whether the purchase is handled locally, and every override below
        // branches on this flag.
        this.local = stockSM.equals(sm.getName());
        this.instorePickup = sm.getOnlinePurchaseAgent().isInstorePickup();
    }

    @Override
    protected String getStockSM() {
        return stockSM;
    }

    @Override
    protected int reserve(long barcode, int quantity) {
        if (local) {
            return super.reserve(barcode, quantity);
        }
        Response response = ctx.sendRequest(stockSM, new ReserveInventoryRequest(barcode, quantity));
        // A reply other than ReserveInventoryResponse, such as InventoryDepletedResponse, counts
        // as zero reserved.
        return response instanceof ReserveInventoryResponse ? ((ReserveInventoryResponse) response).getQuantity() : 0;
    }

    @Override
    protected void unreserve(long barcode, int quantity) {
        if (local) {
            super.unreserve(barcode, quantity);
        } else {
            // The remote reply is not checked.
            ctx.sendRequest(stockSM, new UnreserveInventoryRequest(barcode, quantity));
        }
    }

    @Override
    protected void moveOut(long barcode, int quantity) {
        // On the remote path, only a MoveoutInventoryResponse counts as success. Any other reply
        // throws, so the purchase does not go on unless the stock has left.
        if (local) {
            super.moveOut(barcode, quantity);
        } else if (!(ctx.sendRequest(stockSM, new MoveoutInventoryRequest(barcode, quantity))
                instanceof MoveoutInventoryResponse)) {
            throw new MoveOutUnreservedItemsException(stockSM + " did not move out " + quantity + " of " + barcode);
        }
    }

    @Override
    protected Discount getDiscount(long barcode) {
        // This supermarket's discounts apply only to its own stock.
        return local ? super.getDiscount(barcode) : null;
    }

    @Override
    protected Response pay(long customerId, String customerHQ, BigDecimal total) {
        return payInFull(customerId, customerHQ, total);
    }

    @Override
    protected Response failed(Response reason) {
        // String.valueOf turns a null reason into the text "null" instead of failing.
        return new RollbackResponse(String.valueOf(reason));
    }

    @Override
    protected void afterPurchase(long customerId, String customerHQ, Receipt receipt) {
        if (local) {
            super.afterPurchase(customerId, customerHQ, receipt);
        } else {
            // The stock supermarket's HQ is told about the stock that left only when it differs
            // from this supermarket's owning HQ.
            String stockHQ = sm.getHQNameForSM(stockSM);
            if (!stockHQ.equals(sm.getOwningHQname())) {
                ctx.sendMessage(stockHQ, new AdjustHeadQuarterInventoryMessage(receipt, HQ.SMInventoryDirection.OUT));
            }
        }
        Order order;
        // A pickup order needs just the customer id. A shipping order also needs the zip code,
        // which is asked from the customer's HQ.
        if (instorePickup) {
            order = new InStorePickupOrder(customerId);
        } else {
            Response response = ctx.sendRequest(customerHQ, new FindCustomerZipRequest(customerId));
            // Without a zip reply the purchase fails with CustomerProfileException, and no order
            // is stored.
            if (!(response instanceof FindCustomerZipResponse)) {
                throw new CustomerProfileException("No zip code for customer " + customerId + ": " + response);
            }
            order = new ShippingOrder(customerId, ((FindCustomerZipResponse) response).getZip());
        }
        // The order goes to this supermarket's owning HQ, whichever supermarket supplied the
        // stock.
        ctx.sendMessage(sm.getOwningHQname(), new StoreOrderMessage(order));
    }

    @Override
    public String toString() {
        return "OnlinePurchaseTx: sm=" + sm.getName() + ", stock from " + stockSM;
    }
}
