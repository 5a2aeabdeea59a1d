/*
 * Builds a fixed pair of inventory-value requests from one argument, with false for the probe and
 * true for the saturate request. Each released probe whose response is an InventoryValueResponse
 * puts the reported total value into sink before the parent's success check runs.
 */
package org.dordetix.jbb.infra.txinjector;

import java.math.BigDecimal;

import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.hq.tx.request.InventoryValueRequest;
import org.dordetix.jbb.hq.tx.response.InventoryValueResponse;
import org.dordetix.jbb.util.ThreadLocalSink;

public class InventoryValueRequestGenerator extends SingleRequestGenerator {

    public ThreadLocalSink<BigDecimal> sink = new ThreadLocalSink<>(BigDecimal.ZERO);
    
    public InventoryValueRequestGenerator(String sm) {
        super(BusinessRequestName.INVENTORY_VALUE,
            new InventoryValueRequest(sm, false),
            new InventoryValueRequest(sm, true));
    }

    
    @Override
    public boolean releaseProbeRequest(Request request, Response response) {
        if (response instanceof InventoryValueResponse) {
            BigDecimal totalValue = ((InventoryValueResponse) response).getTotalValue();
            sink.put(totalValue);
        }

        // The returned flag still comes only from the parent's OkResponse check; recording the
        // value does not change it.
        return super.releaseProbeRequest(request, response);
    }
}
