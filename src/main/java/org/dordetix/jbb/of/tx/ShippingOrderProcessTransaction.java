/*
 * Processes a shipping order. It picks, among the fulfillment's shipping companies, the one with
 * the highest shipping factor for the order's zip code, and adds that company's shipping cost to
 * the fulfillment's shipping amount. Then, with the customer rating percent as the chance, it
 * sends a product review message to the owning HQ, and it ends with an OK response.
 */
package org.dordetix.jbb.of.tx;

import java.math.BigDecimal;
import java.util.concurrent.ThreadLocalRandom;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.AbstractTransaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.TransactionException;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.entity.ShippingCompany;
import org.dordetix.jbb.hq.tx.request.CustomerProductReviewMessage;
import org.dordetix.jbb.of.OrderFulfillment;
import org.dordetix.jbb.of.calculator.ShippingCompanyCalculatorFactory;
import org.dordetix.jbb.of.calculator.ShippingCostCalculator;
import org.dordetix.jbb.of.tx.request.ShippingOrderProcessMessage;
import org.dordetix.jbb.sm.entity.ShippingOrder;

public final class ShippingOrderProcessTransaction extends AbstractTransaction {

    private final OrderFulfillment of;
    private final ShippingOrder order;

    public ShippingOrderProcessTransaction(OrderFulfillment orderFulfillment, ShippingOrderProcessMessage incoming, TransactionContext ctx) {
        super(ctx);
        of = orderFulfillment;
        order = incoming.getOrder();
    }

    @Override
    public Response execute() throws TransactionException {
        // A calculator is obtained on each execution; the factory builds a new, stateless one
        // every time.
        final ShippingCostCalculator calculator = ShippingCompanyCalculatorFactory.getCalculator();
        // Starting at 0 with a strict greater-than means a company whose factor is 0 is never
        // chosen. On ties, the first company met in the map's iteration order wins.
        double score = 0;
        final String zipcode = order.getZipcode();
        ShippingCompany bestCompany = null;
        for (ShippingCompany company : of.getShippingCompanies().values()) {
            final double currentScore = calculator.getShippingFactor(company, zipcode);
            if (currentScore > score) {
                score = currentScore;
                bestCompany = company;
            }
        }
        // bestCompany stays null when there are no companies or every factor is 0; then no
        // shipping amount is added.
        if (bestCompany != null) {
            final BigDecimal cost = calculator.getShippingCost(bestCompany, zipcode);
            of.addShippingAmount(cost);
        }
        // This is the same 0 to 99 draw as in the pickup transaction: the review is sent when the
        // draw is below the percent.
        if (ThreadLocalRandom.current().nextInt(100) < of.getCustomerRatingPercent()) {
            ctx.sendMessage(of.getOwningHQ(), new CustomerProductReviewMessage(order));
        }

        return new OkResponse();
    }

    @Override
    public String toString() {
        return "ShippingOrderProcessTx: order={" + order + "}";
    }

}
