/*
 * Builds an SM wired to a fake uplink and fake storage, runs one in-store purchase request through
 * it and checks the messages it sent upstream. It takes the first SM name from a fresh Topology
 * and that SM's HQ name, and generates products for the fake uplink. The request must yield an
 * OkResponse. Among the recorded messages it collects the barcodes of all SupplyProductMessage
 * items and requires exactly one PurchaseReceiptMessage, whose receipt must contain each of those
 * barcodes.
 */
package org.dordetix.jbb.sm.tx;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;
import org.dordetix.jbb.core.Topology;
import org.dordetix.jbb.core.comm.Message;
import org.dordetix.jbb.core.comm.Outgoing;
import org.dordetix.jbb.core.generator.ProductGenerator;
import org.dordetix.jbb.core.threadpools.Tiers;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.entity.Product;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.tx.request.PurchaseReceiptMessage;
import org.dordetix.jbb.sm.FakeSMUplink;
import org.dordetix.jbb.sm.FakeSupermarketStorage;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.request.InStorePurchaseRequest;
import org.dordetix.jbb.sp.tx.request.SupplyProductMessage;

@ComplianceTest
public class InStorePurchaseTransactionTest {
    @Test
    public void test() {
        Topology topology = new Topology();
        String smName = topology.getSMnames().iterator().next();
        String hqName = topology.getHQNameForSM(smName);
        List<Product> products = new ProductGenerator().generate();
        FakeSupermarketStorage storage = new FakeSupermarketStorage();
        FakeSMUplink link = new FakeSMUplink(hqName, products);
        SM sm = new SM(new Tiers(), smName, hqName, storage);
        sm.setUplink(link);

        Outgoing outgoing = sm.execute(0, new InStorePurchaseRequest(false));

        Assert.assertEquals(outgoing, new OkResponse());

        List<Message> messages = link.getMessages();
        // At least one message must have gone out, otherwise the loop below could find no receipt.
        Assert.assertTrue(messages.size() > 0);
        List<Long> replenishBarcodes = new ArrayList<>();
        Receipt receipt = null;
        for (Message message : messages) {
            if (message instanceof SupplyProductMessage) {
                replenishBarcodes.add(((SupplyProductMessage) message).getBarcode());
            }
            if (message instanceof PurchaseReceiptMessage) {
                Assert.assertNull(receipt); // only one instance of receipt expected
                receipt = ((PurchaseReceiptMessage) message).getReceipt();
            }
        }
        Assert.assertNotNull(receipt);
        // Every barcode the SM asked to be supplied must appear on the receipt; an empty replenish
        // list passes, since containsAll of an empty list is true.
        Assert.assertTrue(receipt.getAllBarcodes().containsAll(replenishBarcodes));
    }
}
