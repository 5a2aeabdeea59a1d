/*
 * Order fulfilment entity that runs the transactions batched to it and owns its own set of
 * shipping companies, the name of its owning HQ and a customer rating percentage. Each incoming
 * item becomes a transaction bound to this entity's link and the calling tier, and the inherited
 * transaction executor runs it. Transactions can report shipping fees back through
 * addShippingAmount.
 */
package org.dordetix.jbb.of;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.dordetix.jbb.core.EntityType;
import org.dordetix.jbb.core.comm.Incoming;
import org.dordetix.jbb.core.comm.Outgoing;
import org.dordetix.jbb.core.executor.AbstractBatchExecutor;
import org.dordetix.jbb.core.generator.ShippingCompanyGenerator;
import org.dordetix.jbb.core.threadpools.Tiers;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.TransactionException;
import org.dordetix.jbb.core.tx.TransactionExecutor;
import org.dordetix.jbb.hq.entity.ShippingCompany;
import org.dordetix.jbb.util.JbbProperties;
import org.dordetix.jbb.util.ThreadLocalSink;

public final class OrderFulfillment extends AbstractBatchExecutor {
	/**
	 * Keyed by company id and filled once in the constructor; the getter hands out this live map,
	 * not a copy.
	 */
	private final ConcurrentMap<Long, ShippingCompany> shippingCompanies;
	/**
	 * Starts at zero and is changed only by addShippingAmount.
	 */
	private final ThreadLocalSink<BigDecimal> shippingFeeCollected = new ThreadLocalSink<>(BigDecimal.ZERO);
	private final int customerRatingPercent;
	private final String owningHQ;
	
	public Map<Long, ShippingCompany> getShippingCompanies() {
		return shippingCompanies;
	}
	
	public OrderFulfillment(Tiers tiers, String name, String owningHQ) {
		super(EntityType.OF, name, tiers);
		this.owningHQ = owningHQ;
		// Create a dedicated set of shipping companies.
		shippingCompanies = new ConcurrentHashMap<>();
		ShippingCompanyGenerator shippingCompanyGenerator = new ShippingCompanyGenerator();
		for (ShippingCompany shippingCompany : shippingCompanyGenerator.generate()) {
			shippingCompanies.put(shippingCompany.getId(), shippingCompany);
		}
		// Read once at construction, so later property changes do not reach this instance.
		customerRatingPercent = JbbProperties.getInstance().getCustomerRatingPercent();
	}
	
	/**
	 * Processes an actual transaction 
	 */
	@Override
	public Outgoing execute(int tier, Incoming incoming) throws TransactionException {
		TransactionExecutor executor = getTransactionExecutor();
		Transaction tx = incoming.getTransaction(this, new TransactionContext(getLink(), tier));
		return executor.execute(tx);
	}
	
	/**
	 * Adds the amount to the shipping fee collected by OF.
	 */
	public void addShippingAmount(BigDecimal amount) {
	    // The amount is read, added and put back; for example, 10.50 collected plus 2.25 stores
	    // 12.75. A null amount makes BigDecimal.add throw.
	    BigDecimal currentAmount = this.shippingFeeCollected.get();
	    BigDecimal newAmount = currentAmount.add(amount);
	    this.shippingFeeCollected.put(newAmount);
	}

	public String getOwningHQ() {
		return owningHQ;
	}

	public int getCustomerRatingPercent() {
		return customerRatingPercent;
	}
}
