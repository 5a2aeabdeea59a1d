/*
 * Exercises the inventory requests that one SM serves for another SM's online orders, sent through
 * a LocalBackend. The first test walks one barcode of SM 2 through reserve, refused reserve,
 * move-out and unreserve, tracking how many units are reserved at each step. The second reserves
 * all of SM 2's stock and checks that an online purchase from SM 1 then rolls back, with stock,
 * reservations and HQ receipts unchanged. Each backend is closed by try-with-resources.
 */
package org.dordetix.jbb.sm.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.response.FailedTransactionResponse;
import org.dordetix.jbb.fixtures.LocalBackend;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.request.MoveoutInventoryRequest;
import org.dordetix.jbb.sm.tx.request.OnlinePurchaseRequest;
import org.dordetix.jbb.sm.tx.request.ReserveInventoryRequest;
import org.dordetix.jbb.sm.tx.request.UnreserveInventoryRequest;
import org.dordetix.jbb.sm.tx.response.InventoryDepletedResponse;
import org.dordetix.jbb.sm.tx.response.InventoryResponse;
import org.dordetix.jbb.sm.tx.response.MoveoutInventoryResponse;
import org.dordetix.jbb.sm.tx.response.ReserveInventoryResponse;
import org.dordetix.jbb.sm.tx.response.RollbackResponse;

/**
 * The inventory requests one SM answers for the online orders of another: reserve, move out and
 * unreserve, with their failure responses.
 */
public class OnlineInventoryTest {

    @Test
    public void reserveMoveOutAndUnreserveAnswerWhatTheStockAllows() {
        try (LocalBackend backend = new LocalBackend()) {
            SM sm = backend.sm(2);
            long barcode = sm.getStorage().getInventory().toList().get(0);
            int quantity = sm.getStorage().getInventory().getQuantity(barcode);

            // Asking for one unit more than the stock holds is refused with
            // InventoryDepletedResponse, and nothing is reserved yet.
            assertTrue(backend.send(sm.getName(), new ReserveInventoryRequest(barcode, quantity + 1))
                    instanceof InventoryDepletedResponse);
            Response reserved = backend.send(sm.getName(), new ReserveInventoryRequest(barcode, 3));
            assertEquals(3, ((ReserveInventoryResponse) reserved).getQuantity());
            // Only the 3 reserved can go.
            assertTrue(backend.send(sm.getName(), new ReserveInventoryRequest(barcode, quantity - 2))
                    instanceof InventoryDepletedResponse);
            // Moving out 4 units when only 3 are reserved fails, and the stock check right after
            // shows the failed request took nothing.
            assertTrue(backend.send(sm.getName(), new MoveoutInventoryRequest(barcode, 4))
                    instanceof FailedTransactionResponse);
            assertEquals(quantity, sm.getStorage().getInventory().getQuantity(barcode));

            // Moving out 2 of the 3 reserved units lowers the stock to quantity - 2 and leaves 1
            // unit reserved.
            Response moved = backend.send(sm.getName(), new MoveoutInventoryRequest(barcode, 2));
            assertEquals(2, ((MoveoutInventoryResponse) moved).getQuantity());
            assertEquals(quantity - 2, sm.getStorage().getInventory().getQuantity(barcode));
            // Unreserving 2 units when only 1 is still reserved is answered with
            // FailedTransactionResponse.
            assertTrue(backend.send(sm.getName(), new UnreserveInventoryRequest(barcode, 2))
                    instanceof FailedTransactionResponse);
            // The incorrect unreserve gave back the one unit still reserved: all the rest is free.
            Response all = backend.send(sm.getName(), new ReserveInventoryRequest(barcode, quantity - 2));
            assertEquals(quantity - 2, ((ReserveInventoryResponse) all).getQuantity());
            // Unreserving exactly what was reserved succeeds with an InventoryResponse that
            // carries that amount, which leaves nothing reserved at the end.
            Response unreserved = backend.send(sm.getName(), new UnreserveInventoryRequest(barcode, quantity - 2));
            assertEquals(quantity - 2, ((InventoryResponse) unreserved).getQuantity());
        }
    }

    @Test
    public void onlinePurchaseFromADepletedSMRollsBackAndLeavesItsReservationsAlone() {
        // With these settings, the online purchase made at SM 1 draws on the stock of SM 2 in this
        // test.
        try (LocalBackend backend = new LocalBackend("specjbb.onlinepurchase.sameSM", "0",
                "specjbb.onlinepurchase.sameHQ", "1")) {
            SM buyer = backend.sm(1);
            SM stock = backend.sm(2);
            Map<Long, Integer> before = LocalBackend.stock(stock);
            // Reserving every unit of every product leaves SM 2 nothing free to sell.
            before.forEach((barcode, quantity) -> assertTrue(backend.send(stock.getName(),
                    new ReserveInventoryRequest(barcode, quantity)) instanceof ReserveInventoryResponse));

            // With no free stock, the purchase is expected to end in RollbackResponse.
            assertTrue(backend.send(buyer.getName(), new OnlinePurchaseRequest(false)) instanceof RollbackResponse);

            // The stock is unchanged, so the rollback moved nothing out.
            assertEquals(before, LocalBackend.stock(stock));
            // Every unit is still reserved as before, none by the failed purchase.
            before.forEach((barcode, quantity) -> assertEquals(quantity.intValue(), ((InventoryResponse) backend
                    .send(stock.getName(), new UnreserveInventoryRequest(barcode, quantity))).getQuantity()));
            // No receipt reaches the HQ for the rolled-back purchase.
            assertEquals(0, backend.hq.getStorage().getStatistics().getReceiptsNum());
        }
    }
}
