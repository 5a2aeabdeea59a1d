package org.dordetix.jbb.sm.tx;

import java.util.ArrayList;
import java.util.List;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.entity.ReceiptLine;
import org.dordetix.jbb.hq.tx.request.AdjustSupermarketInventoryMessage;
import org.dordetix.jbb.hq.tx.request.CustomerRefundMessage;
import org.dordetix.jbb.hq.tx.request.RandomReceiptRequest;
import org.dordetix.jbb.hq.tx.response.RandomReceiptResponse;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.inventory.Inventory;
import org.dordetix.jbb.sm.tx.request.ProductReturnRequest;

/**
 * A customer brings back the products of a purchase the owning HQ picks at random. Each product
 * goes back into the stock it came from: this supermarket's own lines directly, reported to the
 * owning HQ, the others by the supermarket they came from, one message each. The customer's HQ
 * refunds the total. Before the HQ has any receipt there is nothing to return.
 */
public class ProductReturnTransaction extends AbstractTransaction {
    private final SM sm;

    public ProductReturnTransaction(SM sm, ProductReturnRequest request, TransactionContext ctx) {
        super(ctx);
        this.sm = sm;
    }

    @Override
    public Response execute() {
        Response response = ctx.sendRequest(sm.getOwningHQname(), new RandomReceiptRequest());
        Receipt receipt = response instanceof RandomReceiptResponse ? ((RandomReceiptResponse) response).getReceipt() : null;
        // A null receipt, or any reply other than RandomReceiptResponse, means there is nothing to
        // return. Nothing moves, and no refund is sent.
        if (receipt == null) {
            return new OkResponse();
        }
        Inventory inventory = sm.getStorage().getInventory();
        List<ReceiptLine> movedIn = new ArrayList<>();
        for (String stockSM : receipt.getLines().keySet()) {
            // Each other sm key gets one message with the whole receipt and direction IN. Its
            // lines are not moved into this inventory.
            if (!stockSM.equals(sm.getName())) {
                ctx.sendMessage(stockSM, new AdjustSupermarketInventoryMessage(receipt, HQ.SMInventoryDirection.IN));
                continue;
            }
            for (ReceiptLine line : receipt.getLines().get(stockSM)) {
                inventory.moveIn(line.getBarcode(), line.getQuantity());
                movedIn.add(line);
            }
        }
        // movedIn holds only this sm's lines. It is empty when every line came from elsewhere.
        sm.reportInventoryMove(ctx, receipt.getCustomerId(), movedIn, HQ.SMInventoryDirection.IN);
        // The refund is the receipt's full total, sent to the customer's HQ however many sms the
        // lines came from.
        ctx.sendMessage(sm.getCustomerHQ(ctx, receipt.getCustomerId()),
                new CustomerRefundMessage(receipt.getCustomerId(), receipt.getTotalAmount()));
        return new OkResponse();
    }

    @Override
    public String toString() {
        return "ProductReturnTx: sm=" + sm.getName();
    }
}
