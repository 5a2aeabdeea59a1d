/*
 * Builds the load driver and delegates all work to it: init() must run first, because every other
 * method dereferences the driver. init() registers the driver on the link, then, for each SM in
 * this injector's group, adds weighted purchase and return generators and two services with random
 * delays. It then adds fixed-delay services on the group's HQ and weighted report generators aimed
 * at each SM under that HQ. After that, ensureRunning, setIR, pollPerformanceData, instrument and
 * sample pass straight through to the driver, and shutdown stops it and removes it from the link.
 */
package org.dordetix.jbb.infra;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.dordetix.jbb.core.Conventions;
import org.dordetix.jbb.core.Measurable;
import org.dordetix.jbb.core.Topology;
import org.dordetix.jbb.core.comm.AbstractConnectionClient;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.core.scheduler.DelayType;
import org.dordetix.jbb.hq.tx.request.AssociativityOfCategoryRequest;
import org.dordetix.jbb.hq.tx.request.AssociativityOfProductRequest;
import org.dordetix.jbb.hq.tx.request.CustomerBuyingBehaviorRequest;
import org.dordetix.jbb.infra.txinjector.AdvertisementServiceRequestGenerator;
import org.dordetix.jbb.infra.txinjector.BusinessReportRequestGenerator;
import org.dordetix.jbb.infra.txinjector.BusinessRequestName;
import org.dordetix.jbb.infra.txinjector.DiscountServiceRequestGenerator;
import org.dordetix.jbb.infra.txinjector.Driver;
import org.dordetix.jbb.infra.txinjector.InstallmentPurchasePaymentGenerator;
import org.dordetix.jbb.infra.txinjector.InstallmentPurchaseVoidGenerator;
import org.dordetix.jbb.infra.txinjector.InventoryValueRequestGenerator;
import org.dordetix.jbb.infra.txinjector.OnlineInstorePickupProcessingGenerator;
import org.dordetix.jbb.infra.txinjector.OnlineShippingOrderProcessingGenerator;
import org.dordetix.jbb.infra.txinjector.ProcessHQInvoicesRequestGenerator;
import org.dordetix.jbb.infra.txinjector.SingleRequestGenerator;
import org.dordetix.jbb.infra.txinjector.TxInjectorPerfromanceDataCollector;
import org.dordetix.jbb.sm.tx.request.InStorePurchaseRequest;
import org.dordetix.jbb.sm.tx.request.InstallmentPurchaseRequest;
import org.dordetix.jbb.sm.tx.request.OnlinePurchaseRequest;
import org.dordetix.jbb.sm.tx.request.ProductReturnRequest;
import org.dordetix.jbb.util.JbbProperties;
import org.dordetix.jbb.util.random.NotRandom;
import org.dordetix.jbb.util.random.UniformRandom;

/**
 * The class represents a workload generator.
 */
public class TxInjector extends AbstractConnectionClient implements Measurable {

	private final String name;
	private volatile boolean isRunning;
	private Driver driver;

	/**
	 * @param name the TxInjector name
	 */
	public TxInjector(String name) {
		super(name);
		this.name = name;
	}

	/**
	 * Inits the {@code TxInjector}.
	 * Creates {@code Driver} that simulates load
	 *
	 * @param performanceData the collector the driver records performance data into
	 */
	public void init(TxInjectorPerfromanceDataCollector performanceData) {
		// Re-init performance data before driver instantiation
		performanceData.reset();

		// The driver's name is this injector's name plus ".driver", so it is unique on the link as
		// long as the injector name is.
		driver = new Driver(name + ".driver", performanceData);
		getLink().register(driver);

		Topology topology = new Topology();
		// register SM requests
		Collection<String> smNames = topology.getSMforGroup(Conventions.getGroupID(name));
		// Each SM gets four weighted generators, whose percents come from the properties, and two
		// rate services.
		for (String sm : smNames) {
			// Each generator is given two variants of the request, built with false and with true.
			driver.registerMixed(sm, new SingleRequestGenerator(BusinessRequestName.INSTORE_PURCHASE, new InStorePurchaseRequest(false), new InStorePurchaseRequest(true)), JbbProperties.getInstance().getStorePurchasePercent());
			driver.registerMixed(sm, new SingleRequestGenerator(BusinessRequestName.INSTALLMENT_PURCHASE, new InstallmentPurchaseRequest(false), new InstallmentPurchaseRequest(true)), JbbProperties.getInstance().getInstallmentPurchasePercent());
			driver.registerMixed(sm, new SingleRequestGenerator(BusinessRequestName.ONLINE_PURCHASE, new OnlinePurchaseRequest(false), new OnlinePurchaseRequest(true)), JbbProperties.getInstance().getOnlinePurchasePercent());
			driver.registerMixed(sm, new SingleRequestGenerator(BusinessRequestName.PRODUCT_RETURN, new ProductReturnRequest(false), new ProductReturnRequest(true)), JbbProperties.getInstance().getProductReturnPercent());
			// The delay bounds are read in milliseconds and converted to nanoseconds; for example,
			// bounds of 10 and 20 ms give a uniform delay between 10,000,000 and 20,000,000 ns.
			driver.registerService(sm, new DiscountServiceRequestGenerator(), new UniformRandom(TimeUnit.MILLISECONDS.toNanos(JbbProperties.getInstance().getMinDiscountDelay()),
					TimeUnit.MILLISECONDS.toNanos(JbbProperties.getInstance().getMaxDiscountDelay())), DelayType.RATE);
			driver.registerService(sm, new AdvertisementServiceRequestGenerator(), new UniformRandom(TimeUnit.MILLISECONDS.toNanos(JbbProperties.getInstance().getMinAdvertisementDelay()),
					TimeUnit.MILLISECONDS.toNanos(JbbProperties.getInstance().getMaxAdvertisementDelay())), DelayType.RATE);
		}

		// The group's single HQ receives the fixed-rate services below, including invoice
		// processing every 500 ms, that is 500,000,000 ns.
		String hq = topology.getHQforGroup(Conventions.getGroupID(name));
		// register HQ services
		driver.registerService(hq, new ProcessHQInvoicesRequestGenerator(), new NotRandom(TimeUnit.MILLISECONDS.toNanos(500)), DelayType.RATE);
		// NotRandom gives the same delay on every call, so these services run at a constant rate
		// taken from the properties.
		driver.registerService(hq, new InstallmentPurchasePaymentGenerator(), new NotRandom(TimeUnit.MILLISECONDS.toNanos(JbbProperties.getInstance()
				.getInstallmentPurchasePaymentDriverDelay())), DelayType.RATE);
		driver.registerService(hq, new InstallmentPurchaseVoidGenerator(), new NotRandom(TimeUnit.MILLISECONDS.toNanos(JbbProperties.getInstance()
				.getInstallmentPurchaseVoidDriverDelay())), DelayType.RATE);
		driver.registerService(hq, new OnlineInstorePickupProcessingGenerator(), new NotRandom(TimeUnit.MILLISECONDS.toNanos(JbbProperties.getInstance()
				.getOnlineInstorePickupProcessingGeneratorDelay())), DelayType.RATE);
		driver.registerService(hq, new OnlineShippingOrderProcessingGenerator(), new NotRandom(TimeUnit.MILLISECONDS.toNanos(JbbProperties.getInstance()
				.getOnlineShippingOrderProcessingGeneratorDelay())), DelayType.RATE);
		// register HQ requests
		for (String sm : topology.getSMforHQ(hq)) {
			// For each SM under the HQ, five request kinds are registered on the HQ, each aimed at
			// that SM.
			driver.registerMixed(hq, new InventoryValueRequestGenerator(sm), JbbProperties.getInstance().getInventoryValuePercent());
			driver.registerMixed(hq, new SingleRequestGenerator(BusinessRequestName.ASSOC_OF_CATEGORY, new AssociativityOfCategoryRequest(sm, false),
					new AssociativityOfCategoryRequest(sm, true)), JbbProperties.getInstance().getAssociativityOfCategoryPercent());
			driver.registerMixed(hq, new SingleRequestGenerator(BusinessRequestName.ASSOC_OF_PRODUCT, new AssociativityOfProductRequest(sm, false),
					new AssociativityOfProductRequest(sm, true)), JbbProperties.getInstance().getAssociativityOfProductPercent());
			driver.registerMixed(hq, new SingleRequestGenerator(BusinessRequestName.CUSTOMER_BUYING_BEHAVIOR, new CustomerBuyingBehaviorRequest(sm, false),
					new CustomerBuyingBehaviorRequest(sm, true)), JbbProperties.getInstance().getCustomerBuyingBehaviorPercent());
			driver.registerMixed(hq, new BusinessReportRequestGenerator(sm), JbbProperties.getInstance().getBusinessReportPercent());
		}

		// Updates performance collector after services/requests registration
		driver.updatePerformanceCollector();
	}

	/**
	 * Runs the {@code TxInjector} {@code Driver}.
	 */
	public void ensureRunning() {
		// The driver is started only on the first call; shutdown() does not clear this flag, so a
		// later call will not start the driver again.
		if (!isRunning) {
			isRunning = true;
			driver.start();
		}
	}

	/**
	 * Stops the <tt>TxInjector</tt> {@link Driver}.
	 */
	public void shutdown() {
		// The driver is stopped before it is removed from the link.
		driver.stop();
		getLink().deregister(driver);
	}

	/**
	 * Invoked by agent.
	 */
	public void setIR(float ir) {
		// A null driver here means init() has not been called yet.
		driver.adjustIR(ir);
	}

	/**
	 * Gets performance data from the {@code TxInjector}'s {@code Driver}.
	 *
	 * @return performance data
	 */
	public TxInjectorPerformanceData pollPerformanceData(boolean purgeRT, boolean requestRT) {
		return driver.pollPerformanceData(purgeRT, requestRT);
	}

	/**
	 * Sets up the flow.
	 */
	@Override
	public void instrument(Probe probe) {
		driver.instrument(probe);
	}

	/**
	 * Samples the flow up.
	 */
	@Override
	public void sample() {
		driver.sample();
	}
}
