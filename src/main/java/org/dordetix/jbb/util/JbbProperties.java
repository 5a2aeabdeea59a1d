/*
 * Defines and stores the benchmark's settings. Each setting is a static Property definition with a
 * name, a default, a parser and a set of attributes. The static block at the end gathers these
 * fields by reflection into propDefs, so textual settings can be found by name. An instance maps
 * each Property to its parsed value. A per-entity property instead maps to an inner map from
 * entity name to value, where the empty name is the catch-all slot. An instance can also chain to
 * a parent. A lookup checks this map, then the parent chain, then the definition's default, and
 * the many typed getters are thin wrappers over that lookup. A shared instance lives in INSTANCE:
 * getInstance creates it lazily, reset replaces it, and setInstance merges another instance's
 * values in while keeping local values of controller-independent properties.
 */
package org.dordetix.jbb.util;

import static org.dordetix.jbb.util.PropertyAttribute.CTRL_INDEPENDENT;
import static org.dordetix.jbb.util.PropertyAttribute.GLOBAL;
import static org.dordetix.jbb.util.PropertyAttribute.GROUP;
import static org.dordetix.jbb.util.PropertyAttribute.MULTI;
import static org.dordetix.jbb.util.PropertyAttribute.READONLY;
import static org.dordetix.jbb.util.PropertyAttribute.USER_SETTABLE;
import static org.dordetix.jbb.util.PropertyAttribute.USER_SETTABLE_EXPLAIN;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dordetix.jbb.Launcher;
import org.dordetix.jbb.core.collections.CollectionUtils;
import org.dordetix.jbb.core.collections.Pair;
import org.dordetix.jbb.core.collections.UnaryFunction;
import org.dordetix.jbb.core.collections.queues.QueueType;
import org.dordetix.jbb.core.collections.sampling.SamplingBufferType;
import org.dordetix.jbb.core.comm.policy.TransportSelectionPolicyType;
import org.dordetix.jbb.core.comm.transport.TransportType;
import org.dordetix.jbb.core.counters.CounterType;
import org.dordetix.jbb.core.locks.LockManagerType;
import org.dordetix.jbb.core.locks.LockRefType;
import org.dordetix.jbb.core.probe.ProfileMode;
import org.dordetix.jbb.core.purchase.PurchaseAgent;
import org.dordetix.jbb.core.scheduler.SchedulerType;
import org.dordetix.jbb.core.threadpools.ThreadPoolType;
import org.dordetix.jbb.infra.BackendEntitiesDistribution;
import org.dordetix.jbb.infra.ControllerType;
import org.dordetix.jbb.infra.Group;
import org.dordetix.jbb.infra.rtprocess.ResponseTimeProcessType;
import org.dordetix.jbb.infra.seed.SeedAgentType;
import org.dordetix.jbb.infra.txinjector.BusinessRequestName;
import org.dordetix.jbb.infra.txinjector.irdecider.IRDeciderType;
import org.dordetix.jbb.sm.advertisement.AdvertisementAgentType;
import org.dordetix.jbb.sm.inventory.InventoryType;
import org.dordetix.jbb.util.random.SpecRandomType;

/**
 * Implements Serializable and has non-transient propValues and parent fields, so serializing an
 * instance carries its stored values and its whole parent chain. Every stored value must therefore
 * be serializable. The static definitions, propDefs and INSTANCE belong to the class and are not
 * written.
 */
public class JbbProperties implements Serializable {
	public static final long serialVersionUID = 1L;

	public static final String PREFIX = "specjbb.";

	/**
	 * Defaults to NONE. setPropValue rejects this property as read-only, so it gets a value only
	 * through setRunCategory, which puts it straight into propValues. The file-name helpers
	 * further down derive a RunCategory from a run's file name.
	 */
	private static final EnumProperty<Launcher.RunCategory> PROP_RUN_CATEGORY
			= EnumProperty.createProperty("specjbb.runCategory",
			Launcher.RunCategory.NONE,
			EnumSet.of(READONLY));

	/**
	 * Read-only like the run category. It changes only through setKitValidationSkipped, which
	 * writes the map directly and skips the read-only check in setPropValue.
	 */
	private static final BooleanProperty PROP_SKIP_VALIDATION_KIT
			= BooleanProperty.createProperty("specjbb.skipValidationKit",
			false,
			EnumSet.of(READONLY, CTRL_INDEPENDENT));

	private static final BooleanProperty PROP_PRERUN_TEST
			= BooleanProperty.createProperty("specjbb.preRunTest",
			false,
			EnumSet.of(CTRL_INDEPENDENT));

	private static final BooleanProperty PROP_POSTRUN_TEST
			= BooleanProperty.createProperty("specjbb.postRunTest", false);

	private static final EnumProperty<ControllerType> PROP_CONTROLLER_TYPE
			= EnumProperty.createProperty("specjbb.controller.type",
			ControllerType.HBIR_RT,
			EnumSet.of(GLOBAL));

	private static final NonNegativeIntProperty PROP_CONTROLLER_PRESET_IR
			= NonNegativeIntProperty.createProperty("specjbb.controller.preset.ir",
			1000, EnumSet.of(GLOBAL));

	/**
	 * The default is 10 * 60 * 1000 = 600000 milliseconds. getControllerPresetIRDuration widens it
	 * to long.
	 */
	private static final PositiveIntProperty PROP_CONTROLLER_PRESET_DURATION
			= PositiveIntProperty.createProperty("specjbb.controller.preset.duration",
			10 * 60 * (int) TimeUnit.SECONDS.toMillis(1), EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_RTCURVE_RETRIES_PER_LEVEL
			= PositiveIntProperty.createProperty("specjbb.controller.rtcurve.maxRetriesPerLevel",
			1, EnumSet.of(GLOBAL));

	/**
	 * Declared as Property<Integer> but built by the positive-int factory. The static registry
	 * still picks it up because the declared field type is Property.
	 */
	private static final Property<Integer> PROP_CONTROLLER_RETRIES_OVERALL
			= PositiveIntProperty.createProperty("specjbb.controller.rtcurve.maxRetriesOverall",
			10, EnumSet.of(GLOBAL));

	private static final BooleanProperty PROP_CONTROLLER_RTCURVE_ALL_SAMPLES
			= BooleanProperty.createProperty("specjbb.controller.rtcurve.allSamples",
			true, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MAXIR_INITIAL_STEP
			= PositiveIntProperty.createProperty("specjbb.controller.maxir.initial.step",
			100, EnumSet.of(GLOBAL));

	/**
	 * Stored as float 1.2 and widened to double by getControllerMaxIRMultiplier. Callers therefore
	 * see the float rounding, about 1.2000000476837158.
	 */
	private static final FloatProperty PROP_CONTROLLER_MAXIR_MULTIPLIER
			= FloatProperty.createProperty("specjbb.controller.maxir.multiplier",
			1.2f, EnumSet.of(GLOBAL));

	/**
	 * Has a null parser. setPropValue rejects it as read-only before any parsing would happen, so
	 * the list arrives only through setGroupInfo.
	 */
	public static final Property<List<Group>> PROP_GROUP_INFO
			= Property.createProperty("specjbb.group.info", new ArrayList<Group>(), EnumSet.of(READONLY), null);

	/**
	 * Besides getNumberOfGroups, getRemoteCustomerShare reads this to compute a share when no
	 * explicit share is set anywhere in the chain.
	 */
	public static final PositiveIntProperty PROP_NUMBER_GROUP
			= PositiveIntProperty.createProperty("specjbb.group.count",
			1,
			EnumSet.of(GLOBAL, USER_SETTABLE));

	private static final PositiveIntProperty PROP_NUMBER_BACKEND
			= PositiveIntProperty.createProperty("specjbb.backend.pergroup.count",
			1,
			EnumSet.of(GROUP));

	private static final PositiveIntProperty PROP_NUMBER_TI
			= PositiveIntProperty.createProperty("specjbb.txi.pergroup.count",
			1,
			EnumSet.of(GROUP, USER_SETTABLE));

	/**
	 * The default is built at class initialization through the same constructor the parser uses. A
	 * default string that constructor rejected would make class loading fail.
	 */
	private static final Property<BackendEntitiesDistribution> PROP_BACKEND_JVMS_ENTITIES_DISTRIBUTION
			= Property.createProperty("specjbb.backend.jvms.entities.distribution",
			new BackendEntitiesDistribution("SM(2),SP(2)"),
			new PropertyParser<BackendEntitiesDistribution>() {
				@Override
				public BackendEntitiesDistribution parse(Property<BackendEntitiesDistribution> prop, String propertyValue) {
					// Turns the constructor's IllegalArgumentException into
					// PropertyFormatException. That is the type setPropValue catches to log the
					// offending setting before rethrowing it.
					try {
						return new BackendEntitiesDistribution(propertyValue);
					} catch (IllegalArgumentException e) {
						throw new PropertyFormatException(e.getMessage());
					}
				}

				private static final long serialVersionUID = 3694304914344009299L;
			});

	private static final EnumProperty<InventoryType> PROP_SM_INVENTORY_TYPE
			= EnumProperty.createProperty("specjbb.SM.inventory.type",
			InventoryType.LOCKED_RANDOM);

	private static final PositiveIntProperty PROP_SM_INVENTORY_PRODUCTS
			= PositiveIntProperty.createProperty("specjbb.SM.inventory.products",
			250000);

	private static final PositiveIntProperty PROP_SM_INVENTORY_BUCKETS
			= PositiveIntProperty.createProperty("specjbb.SM.inventory.buckets",
			128);

	private static final EnumProperty<PurchaseAgent.Type> PROP_SM_PURCHASE_AGENT
			= EnumProperty.createProperty("specjbb.SM.purchase_agent",
			PurchaseAgent.Type.CUSTOMER_SPECIFIC);

	private static final FloatProperty PROP_PRODUCTS_UNIFORM
			= FloatProperty.createProperty("specjbb.PercentageOfProductsToUniformBias", 1.0f);

	private static final PositiveIntProperty PROP_UNIFORM_BIAS_FREQUENCY
			= PositiveIntProperty.createProperty("specjbb.UniformBiasFrequency", 10);

	private static final PositiveIntProperty PROP_TXPERSUBBATCH
			= PositiveIntProperty.createProperty("specjbb.txPerSubBatch",
			10);

	/**
	 * The pool settings from here on carry MULTI and are read with an entity name, e.g.
	 * getWorkerPoolCountFor(name). Each must report isMultiProp, or the two-argument getProperty
	 * throws. A value set without an entity goes into the empty-name slot and applies to every
	 * entity that has no value of its own.
	 */
	private static final PositiveIntProperty PROP_WORKERPOOLCOUNT
			= PositiveIntProperty.createProperty("specjbb.pool.count",
			1,
			EnumSet.of(MULTI));

	private static final PositiveIntProperty PROP_MAX_WORKERCOUNT
			= PositiveIntProperty.createProperty("specjbb.pool.batchWorkerCount.max",
			64,
			EnumSet.of(MULTI));

	private static final PositiveIntProperty PROP_MAX_SUBWORKERCOUNT
			= PositiveIntProperty.createProperty("specjbb.pool.workerCount.max",
			256,
			EnumSet.of(MULTI));

	private static final NonNegativeIntProperty PROP_MIN_WORKERCOUNT
			= NonNegativeIntProperty.createProperty("specjbb.pool.batchWorkerCount.min",
			0,
			EnumSet.of(MULTI));

	private static final NonNegativeIntProperty PROP_MIN_SUBWORKERCOUNT
			= NonNegativeIntProperty.createProperty("specjbb.pool.workerCount.min",
			0,
			EnumSet.of(MULTI));

	private static final PositiveIntProperty PROP_QUEUECOUNT
			= PositiveIntProperty.createProperty("specjbb.pool.queueSize",
			100000,
			EnumSet.of(MULTI));
	private static final PositiveIntProperty PROP_SUBQUEUECOUNT
			= PositiveIntProperty.createProperty("specjbb.pool.subQueueSize",
			10000,
			EnumSet.of(MULTI));
	/**
	 * Host and port default to localhost and 24000, and are read by getControllerHostname and
	 * getControllerPort.
	 */
	private static final StringProperty PROP_CONTROLLER_HOSTNAME
			= StringProperty.createProperty("specjbb.controller.host",
			"localhost",
			EnumSet.of(CTRL_INDEPENDENT, USER_SETTABLE));

	private static final NonNegativeIntProperty PROP_CONTROLLER_PORT
			= NonNegativeIntProperty.createProperty("specjbb.controller.port",
			24000,
			EnumSet.of(CTRL_INDEPENDENT, USER_SETTABLE));

	private static final StringProperty PROP_CONNECTIVITY
			= StringProperty.createProperty("specjbb.comm.connect.type",
			"NIO_Grizzly",
			EnumSet.of(CTRL_INDEPENDENT));

	private static final StringProperty PROP_DATA_WRITER_PROVIDER
			= StringProperty.createProperty("specjbb.controller.data.provider",
			"InFile",
			EnumSet.of(GLOBAL));

	private static final PositiveIntProperty
			PROP_CONNECTIVITY_CLIENT_POOL_SIZE = PositiveIntProperty.createProperty("specjbb.comm.connect.client.pool.size",
			256,
			EnumSet.of(CTRL_INDEPENDENT, USER_SETTABLE));

	private static final PositiveIntProperty PROP_CONNECTIVITY_WORKER_POOL_MIN
			= PositiveIntProperty.createProperty("specjbb.comm.connect.worker.pool.min",
			1,
			EnumSet.of(CTRL_INDEPENDENT, USER_SETTABLE));
	private static final PositiveIntProperty PROP_CONNECTIVITY_WORKER_POOL_MAX
			= PositiveIntProperty.createProperty("specjbb.comm.connect.worker.pool.max",
			256,
			EnumSet.of(CTRL_INDEPENDENT, USER_SETTABLE));

	private static final NonNegativeIntProperty PROP_CONNECTIVITY_SELECTOR_RUNNERS_COUNT
			= NonNegativeIntProperty.createProperty("specjbb.comm.connect.selector.runner.count",
			0,
			EnumSet.of(CTRL_INDEPENDENT, USER_SETTABLE));

	/**
	 * The connect, read and write timeouts share one shape. The default is 60000 ms and the
	 * allowed range runs from 60000 to Integer.MAX_VALUE, so the default sits exactly at the lower
	 * bound.
	 */
	private static final RangeIntProperty PROP_CONNECTIVITY_CONNECT_TIMEOUT
			= RangeIntProperty.createProperty("specjbb.comm.connect.timeouts.connect",
			(int) TimeUnit.SECONDS.toMillis(60),
			EnumSet.of(CTRL_INDEPENDENT, USER_SETTABLE),
			(int) TimeUnit.SECONDS.toMillis(60), Integer.MAX_VALUE);

	private static final RangeIntProperty PROP_CONNECTIVITY_READ_TIMEOUT
			= RangeIntProperty.createProperty("specjbb.comm.connect.timeouts.read",
			(int) TimeUnit.SECONDS.toMillis(60),
			EnumSet.of(CTRL_INDEPENDENT, USER_SETTABLE),
			(int) TimeUnit.SECONDS.toMillis(60), Integer.MAX_VALUE);

	private static final RangeIntProperty PROP_CONNECTIVITY_WRITE_TIMEOUT
			= RangeIntProperty.createProperty("specjbb.comm.connect.timeouts.write",
			(int) TimeUnit.SECONDS.toMillis(60),
			EnumSet.of(CTRL_INDEPENDENT, USER_SETTABLE),
			(int) TimeUnit.SECONDS.toMillis(60), Integer.MAX_VALUE);

	private static final LongProperty PROP_CONTROLLER_POLL
			= LongProperty.createProperty("specjbb.controller.poll",
			1000L,
			EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_CONTROLLER_HANDSHAKE_PERIOD
			= PositiveIntProperty.createProperty("specjbb.controller.handshake.period",
			5000, // 5 seconds
			EnumSet.of(GLOBAL, USER_SETTABLE));

	/**
	 * 10 * 60000 = 600000 ms.
	 */
	private static final PositiveIntProperty PROP_CONTROLLER_HANDSHAKE_TIMEOUT
			= PositiveIntProperty.createProperty("specjbb.controller.handshake.timeout",
			10 * (int) TimeUnit.SECONDS.toMillis(60), // 10 minutes
			EnumSet.of(GLOBAL, USER_SETTABLE));

	private static final Property<Integer> PROP_CONTROLLER_RAMPUP_STEPS
			= PositiveIntProperty.createProperty("specjbb.controller.rampup.steps",
			10,
			EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_CUSTOMER_COUNT
			= PositiveIntProperty.createProperty("specjbb.input.number_customers",
			100000,
			EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_PRODUCT_COUNT
			= PositiveIntProperty.createProperty("specjbb.input.number_products",
			100000,
			EnumSet.of(GLOBAL));

	/**
	 * The minimum and maximum quantities are separate definitions, and nothing in this class
	 * checks that min <= max. The same holds for the other min/max pairs below.
	 */
	private static final PositiveIntProperty PROP_SM_INVENTORY_PRODUCT_QUANTITY_MIN
			= PositiveIntProperty.createProperty("specjbb.sm.inventory.product.quantity.min",
			1000,
			EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_SM_INVENTORY_PRODUCT_QUANTITY_MAX
			= PositiveIntProperty.createProperty("specjbb.sm.inventory.product.quantity.max",
			2000,
			EnumSet.of(GLOBAL));

	/**
	 * Range 1..100 with default 90. This overload of RangeIntProperty.createProperty takes the
	 * default, lower and upper bound, with no attribute set.
	 */
	private static final RangeIntProperty PROP_ORDER_QUANTITY_THRESHOLD
			= RangeIntProperty.createProperty("specjbb.sm.product.order.property.threshold",
			90, 1, 100);

	/**
	 * Range 0..100 with default 99. Unlike the threshold above, 0 is inside the range here.
	 */
	private static final RangeIntProperty PROP_PASSED_SCAN_PERCENT
			= RangeIntProperty.createProperty("specjbb.sm.passed.scan.percent",
			99, 0, 100);

	/**
	 * The default 0 means no explicit duration. getMaxIterationDurationInSec uses a stored value
	 * only when it is above zero; otherwise it derives the duration from the phase timings.
	 */
	private static final Property<Integer> PROP_CUSTOMERDRIVER_EXPECTED_MAX_DURATION
			= PositiveIntProperty.createProperty("specjbb.customerDriver.iteration.maxDuration",
			0, EnumSet.of(GLOBAL));

	private static final BooleanProperty PROP_CUSTOMERDRIVER_DUMP_SCHEDULED_RT
			= BooleanProperty.createProperty("specjbb.customerDriver.rt_dump.scheduled",
			false);

	private static final BooleanProperty PROP_CUSTOMERDRIVER_DUMP_SUBMITTED_RT
			= BooleanProperty.createProperty("specjbb.customerDriver.rt_dump.submitted",
			false);

	/**
	 * The default holds (left, right) pairs that satisfy the parser's rules. Right bounds rise
	 * strictly, and each span divides evenly by its left value: 20000/200 = 100,
	 * (600000-20000)/580 = 1000, (1000000-600000)/40 = 10000, (10000000-1000000)/90 = 100000,
	 * (60000000-10000000)/50 = 1000000.
	 */
	private static final Property<List<Pair<Integer, Integer>>> PROP_RT_COLLECTION_DISTRIBUTION
			= Property.createProperty("specjbb.customerDriver.rtcollection.distribution",
			Arrays.asList(
					new Pair<>(200, 20000),
					new Pair<>(580, 600000),
					new Pair<>(40, 1000000),
					new Pair<>(90, 10000000),
					new Pair<>(50, 60000000)),
			EnumSet.of(GLOBAL),
			new PropertyParser<List<Pair<Integer, Integer>>>() {
				@Override
				public List<Pair<Integer, Integer>> parse(Property<List<Pair<Integer, Integer>>> prop, String propertyValue) {
					// The text is a flat list split on ';' and read two items at a time, so
					// "10;100;20;300" becomes (10,100),(20,300). String.split drops trailing empty
					// strings: ";;" yields zero items and hits the empty-list check, while ""
					// yields one empty item and fails the pairing check instead.
					String[] items = propertyValue.split(";");
					if (items.length == 0) {
						throw new PropertyFormatException("Empty list");
					}

					// An odd count would push items[i + 1] out of bounds in the loop below, so it
					// is rejected first.
					if (items.length % 2 != 0) {
						throw new PropertyFormatException("Number of items should be paired");
					}
					List<Pair<Integer, Integer>> result = new ArrayList<>();
					// The index advances only after both parses succeed. A non-numeric item turns
					// NumberFormatException into PropertyFormatException, which stops the loop.
					for (int i = 0; i < items.length; ) {
						try {
							result.add(new Pair<>(
									Integer.parseInt(items[i]),
									Integer.parseInt((items[i + 1]))));
							i += 2;
						} catch (NumberFormatException e) {
							throw new PropertyFormatException(e.getMessage());
						}
					}
					// begin holds the previous right value and starts at 0, so the first right
					// value must be positive. For "10;100;20;300": 100 > 0 and 100 % 10 == 0, then
					// 300 > 100 and (300-100) % 20 == 0, so it passes. "3;100" fails because 100 %
					// 3 == 1.
					int begin = 0;
					for (int index = 0; index < result.size(); index++) {
						if (result.get(index).right <= begin) {
							throw new PropertyFormatException("Bounds should increase monotonic");
						}
						if (((result.get(index).right - begin) % result.get(index).left) != 0) {
							throw new PropertyFormatException("Next bound - Prev bound should be devided to number of buckets w/o remainder");
						}
						begin = result.get(index).right;
					}
					return result;
				}

				private static final long serialVersionUID = 4466677525108981401L;
			}
	);

	private static final Property<Integer> PROP_CUSTOMERDRIVER_QUEUE_MULTIPLIER
			= PositiveIntProperty.createProperty("specjbb.customerDriver.queue.multiplier", 15000);

	/**
	 * An anonymous subclass with default 64 and compliant value 64 (the last constructor
	 * argument). checkCompliance passes any value at or above 64 and fails anything lower, so 32
	 * gives FAILED. It is read per entity through getCustomerDriverThreads(name).
	 */
	private static final Property<Integer> PROP_CUSTOMERDRIVER_THREADS
			= new PositiveIntProperty("specjbb.customerDriver.threads", 64,
			EnumSet.of(MULTI, USER_SETTABLE), 64) {
		@Override
		public PropertyCompliance checkCompliance(Integer value, JbbProperties context) {
			return value >= getCompliantValue() ? PropertyCompliance.PASSED : PropertyCompliance.FAILED;
		}

		@Override
		public String getComplianceString() {
			return "value >= " + getCompliantValue();
		}

		private static final long serialVersionUID = -2738938050170707537L;
	};

	/**
	 * Default FORK_JOIN, read per entity by getThreadPoolTypeFor(name).
	 */
	private static final Property<ThreadPoolType> PROP_THREADPOOL_TYPE
			= EnumProperty.createProperty("specjbb.threadPoolType",
			ThreadPoolType.FORK_JOIN,
			EnumSet.of(MULTI));

	/**
	 * Defaults to ".", the working directory. setDatafileName writes this same property.
	 */
	private static final StringProperty PROP_RUNDATA_DIR
			= StringProperty.createProperty("specjbb.run.datafile.dir",
			".",
			EnumSet.of(GLOBAL, USER_SETTABLE));

	private static final PositiveIntProperty PROP_MIN_QUANTITY_REPLENISH
			= PositiveIntProperty.createProperty("specjbb.MinQuantityReplenish",
			50, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MAX_QUANTITY_REPLENISH
			= PositiveIntProperty.createProperty("specjbb.MaxQuantityReplenish",
			500, EnumSet.of(GLOBAL));

	private static final NonNegativeIntProperty PROP_HOTNESS_MULTIPLER_QUANTITY_REPLENISH
			= NonNegativeIntProperty.createProperty("specjbb.HotnessMultiplierQuantityReplenish",
			0, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MIN_PRODUCT_PRICE_IN_CENTS
			= PositiveIntProperty.createProperty("specjbb.MinProductPriceInCents",
			1, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MAX_PRODUCT_PRICE_IN_CENTS
			= PositiveIntProperty.createProperty("specjbb.MaxProductPriceInCents",
			7500, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MIN_PRODUCT_NAME_CHARS
			= PositiveIntProperty.createProperty("specjbb.MinProductNameChars",
			6, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MAX_PRODUCT_NAME_CHARS
			= PositiveIntProperty.createProperty("specjbb.MaxProductNameChars",
			32, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MIN_ADDRESS_STREET_CHARS
			= PositiveIntProperty.createProperty("specjbb.MinAddressStreetChars",
			12, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MAX_ADDRESS_STREET_CHARS
			= PositiveIntProperty.createProperty("specjbb.MaxAddressStreetChars",
			32, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MIN_ADDRESS_CITY_CHARS
			= PositiveIntProperty.createProperty("specjbb.MinAddressCityChars",
			12, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MAX_ADDRESS_CITY_CHARS
			= PositiveIntProperty.createProperty("specjbb.MaxAddressCityChars",
			32, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MIN_ADDRESS_STATE_CHARS
			= PositiveIntProperty.createProperty("specjbb.MinAddressStateChars",
			4, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MAX_ADDRESS_STATE_CHARS
			= PositiveIntProperty.createProperty("specjbb.MaxAddressStateChars",
			32, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MIN_ADDRESS_ZIP_CHARS
			= PositiveIntProperty.createProperty("specjbb.MinAddressZipChars",
			5, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MAX_ADDRESS_ZIP_CHARS
			= PositiveIntProperty.createProperty("specjbb.MaxAddressZipChars",
			6, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MIN_ADDRESS_COUNTRY_CHARS
			= PositiveIntProperty.createProperty("specjbb.MinAddressCountryChars",
			4, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MAX_ADDRESS_COUNTRY_CHARS
			= PositiveIntProperty.createProperty("specjbb.MaxAddressCountryChars",
			32, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MIN_CREDIT_CARD_COMPANY_CHARS
			= PositiveIntProperty.createProperty("specjbb.MinCreditCardCompanyChars",
			16, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MAX_CREDIT_CARD_COMPANY_CHARS
			= PositiveIntProperty.createProperty("specjbb.MaxCreditCardCompanyChars",
			32, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MIN_CUSTOMER_NAME_CHARS
			= PositiveIntProperty.createProperty("specjbb.MinCustomerNameChars",
			6, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MAX_CUSTOMER_NAME_CHARS
			= PositiveIntProperty.createProperty("specjbb.MaxCustomerNameChars",
			32, EnumSet.of(GLOBAL));

	/**
	 * getRemoteCustomerShare does not fall back to this NaN default. When the property is not set
	 * anywhere in the chain, that getter computes a share from the group count instead.
	 */
	private static final FloatProperty PROP_REMOTE_CUSTOMER_SHARE
			= FloatProperty.createProperty("specjbb.customer.RemoteCustomerShare", Float.NaN,
			EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_CUSTOMER_HOTNESS_UPPER_BOUND
			= PositiveIntProperty.createProperty("specjbb.customer.HotnessUpperBound", 50);

	private static final NonNegativeIntProperty PROP_CUSTOMER_CACHE_SIZE
			= NonNegativeIntProperty.createProperty("specjbb.customer.cache_size.percent", 90);

	private static final PositiveIntProperty PROP_MIN_SM_NAME_CHARS
			= PositiveIntProperty.createProperty("specjbb.MinSupermarketNameChars",
			12, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_MAX_SM_NAME_CHARS
			= PositiveIntProperty.createProperty("specjbb.MaxSupermarketNameChars",
			32, EnumSet.of(GLOBAL));

	private static final PositiveIntProperty PROP_HQ_ACCUMULATED_RECEIPTS_PURGE_THRESHOLD
			= PositiveIntProperty.createProperty("specjbb.HQ.accumulatedReceiptsPurgeThreshold",
			50000);

	/**
	 * The value is in cents. getInitialCreditCardLimit turns the default 10000000 into BigDecimal
	 * 100000.00 with scale 2.
	 */
	private static final PositiveIntProperty PROP_INITIAL_CREDITCARD_LIMIT
			= PositiveIntProperty.createProperty("specjbb.InitialCreditCardLimit", 10000000);

	/**
	 * A per-entity boolean read by isMessageBufferEnabledFor(name). The drain period and tier
	 * below are single-valued.
	 */
	private static final BooleanProperty PROP_MESSAGEBUFFER_ENABLED
			= BooleanProperty.createProperty("specjbb.comm.messageBuffer",
			false,
			EnumSet.of(MULTI));
	private static final PositiveIntProperty PROP_MESSAGEBUFFER_PERIOD
			= PositiveIntProperty.createProperty("specjbb.comm.messageBufferPeriod", 100);
	private static final PositiveIntProperty PROP_MESSAGEBUFFER_TIER
			= PositiveIntProperty.createProperty("specjbb.comm.messageBufferTier", 1);

	/**
	 * Per entity, read by isFair(name).
	 */
	private static final BooleanProperty PROP_FAIRNESS
			= BooleanProperty.createProperty("specjbb.concurrent.fair", false, EnumSet.of(MULTI));

	private static final BooleanProperty PROP_LOGGING_TX
			= BooleanProperty.createProperty("specjbb.logging.tx", false);

	private static final BooleanProperty PROP_PROFILING_BACKEND
			= BooleanProperty.createProperty("specjbb.profiling.backend", true);


	private static final BooleanProperty PROP_PROFILING_TXINJECTOR
			= BooleanProperty.createProperty("specjbb.profiling.txinjector", true);

	private static final BooleanProperty PROP_PROFILING_IC
			= BooleanProperty.createProperty("specjbb.profiling.ic", true);

	private static final BooleanProperty PROP_PROFILING_PRINT
			= BooleanProperty.createProperty("specjbb.profiling.print", false);

	private static final PositiveIntProperty PROP_MIN_PURCHASE_SIZE
			= PositiveIntProperty.createProperty("specjbb.SM.minPurchaseSize", 55);

	private static final PositiveIntProperty PROP_MAX_PURCHASE_SIZE
			= PositiveIntProperty.createProperty("specjbb.SM.maxPurchaseSize", 65);

	private static final PositiveIntProperty PROP_MAX_QUANTITY_NUMBER
			= PositiveIntProperty.createProperty("specjbb.SM.maxQuantityNumber", 10);

	private static final LongProperty PROP_RAND_SEED
			= LongProperty.createProperty("specjbb.randSeed", 20112011L, EnumSet.of(GLOBAL));

	/**
	 * The settle maximum is 30000 ms. getMaxIterationDurationInSec uses min(this, RT polling
	 * interval) as the settle allowance it adds to most phase budgets.
	 */
	private static final Property<Integer> PROP_SETTLE_MAX_TIME
			= IntegerProperty.createProperty("specjbb.controller.settle.time.max", 30000, EnumSet.of(GLOBAL));

	/**
	 * Defaults to Integer.MAX_VALUE. Each min(phase duration, polling interval) in
	 * getMaxIterationDurationInSec therefore picks the phase duration, unless a smaller polling
	 * interval is configured.
	 */
	private static final Property<Integer> PROP_RT_POLLING_INTERVAL
			= IntegerProperty.createProperty("specjbb.controller.rt.polling", Integer.MAX_VALUE, EnumSet.of(GLOBAL));

	/**
	 * 180000 ms. It is the allowance added only to the after-failure RT curve budget in
	 * getMaxIterationDurationInSec.
	 */
	private static final Property<Integer> PROP_SETTLE_AFTER_FAILURE_MAX_TIME
			= IntegerProperty.createProperty("specjbb.controller.rtcurve.afterfailure.settle.time.max", 180000, EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_SETTLE_MIN_TIME
			= IntegerProperty.createProperty("specjbb.controller.settle.time.min", 3000, EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_SETTLE_MIN_OK_IN_A_ROW
			= IntegerProperty.createProperty("specjbb.controller.settle.ok.min", 3, EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_RAMPUP_SETTLE_MAX_TIME
			= IntegerProperty.createProperty("specjbb.controller.rampup.settle.time.max", 30000, EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_RAMPUP_SETTLE_MIN_TIME
			= IntegerProperty.createProperty("specjbb.controller.rampup.settle.time.min", 3000, EnumSet.of(GLOBAL));


	/**
	 * The RT curve phase runs 60000 to 90000 ms, and the after-failure variant below uses the same
	 * bounds.
	 */
	private static final Property<Integer> PROP_RTCURVE_PHASE_DURATION_MIN
			= IntegerProperty.createProperty("specjbb.controller.rtcurve.duration.min", 60 * (int) TimeUnit.SECONDS.toMillis(1), EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_RTCURVE_PHASE_DURATION_MAX
			= IntegerProperty.createProperty("specjbb.controller.rtcurve.duration.max", 90 * (int) TimeUnit.SECONDS.toMillis(1), EnumSet.of(GLOBAL));


	/**
	 * The warmup minimum is 3*60*1000 = 180000 ms and the maximum is 3*70*1000 = 210000 ms. The
	 * maximum enters getMaxIterationDurationInSec without any settle allowance added.
	 */
	private static final Property<Integer> PROP_RTCURVE_PHASE_WARMUP_DURATION_MIN
			= IntegerProperty.createProperty("specjbb.controller.rtcurve.warmup.duration.min", 3 * 60 * (int) TimeUnit.SECONDS.toMillis(1), EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_RTCURVE_PHASE_WARMUP_DURATION_MAX
			= IntegerProperty.createProperty("specjbb.controller.rtcurve.warmup.duration.max", 3 * 70 * (int) TimeUnit.SECONDS.toMillis(1), EnumSet.of(GLOBAL));

	/**
	 * Compliant value 0.1. checkCompliance returns PASSED for 0.1 <= value <= 1.0 - 0.1 and
	 * WARNING outside that band, never FAILED. For example, 0.05 gives WARNING and 0.5 gives
	 * PASSED.
	 */
	private static final Property<Float> PROP_RTCURVE_WARMUP_STEP
			= new FloatProperty("specjbb.controller.rtcurve.warmup.step", 0.1f,
			EnumSet.of(GLOBAL, USER_SETTABLE), 0.1f) {

		@Override
		public PropertyCompliance checkCompliance(Float value, JbbProperties context) {
			return value >= getCompliantValue() && value <= 1.0f - getCompliantValue() ? PropertyCompliance.PASSED : PropertyCompliance.WARNING;
		}

		@Override
		public String getComplianceString() {
			return "any value, but needs explanation if " + getCompliantValue()
					+ " <= value <= " + (1.0f - getCompliantValue());
		}

		private static final long serialVersionUID = -4041842890092644450L;
	};

	private static final Property<Integer> PROP_RTCURVE_PHASE_OK_IN_A_ROW
			= IntegerProperty.createProperty("specjbb.controller.rtcurve.ok.min", 1, EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_RTCURVE_AFTER_FAILURE_PHASE_DURATION_MIN
			= IntegerProperty.createProperty("specjbb.controller.rtcurve.afterfailure.duration.min", 60 * (int) TimeUnit.SECONDS.toMillis(1), EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_RTCURVE_AFTER_FAILURE_PHASE_DURATION_MAX
			= IntegerProperty.createProperty("specjbb.controller.rtcurve.afterfailure.duration.max", 90 * (int) TimeUnit.SECONDS.toMillis(1), EnumSet.of(GLOBAL));

	private static final Property<Float> PROP_RTCURVE_ACCURACY
			= FloatProperty.createProperty("specjbb.controller.rtcurve.accuracy", 0.01f, EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_LOADLEVEL_PHASE_DURATION_MIN
			= IntegerProperty.createProperty("specjbb.controller.loadlevel.duration.min", 10 * (int) TimeUnit.SECONDS.toMillis(1), EnumSet.of(GLOBAL));

	/**
	 * 5 * 60000 = 300000 ms. In getMaxIterationDurationInSec it caps the load-level phase in place
	 * of the general RT polling interval.
	 */
	private static final Property<Integer> PROP_LOADLEVEL_PHASE_DURATION_RT_INTERVAL
			= IntegerProperty.createProperty("specjbb.controller.loadlevel.rt.polling", 5 * (int) TimeUnit.SECONDS.toMillis(60), EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_VALIDATION_PHASE_DURATION_MIN
			= IntegerProperty.createProperty("specjbb.controller.validation.duration.min", 10 * (int) TimeUnit.SECONDS.toMillis(1), EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_VALIDATION_PHASE_DURATION_MAX
			= IntegerProperty.createProperty("specjbb.controller.validation.duration.max", 30 * (int) TimeUnit.SECONDS.toMillis(1), EnumSet.of(GLOBAL));

	/**
	 * 40000 ms, declared apart from its minimum. Only the maximum feeds
	 * getMaxIterationDurationInSec.
	 */
	private static final Property<Integer> PROP_LOADLEVEL_PHASE_DURATION_MAX
			= IntegerProperty.createProperty("specjbb.controller.loadlevel.duration.max", 40 * (int) TimeUnit.SECONDS.toMillis(1), EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_PROFILE_PHASE_DURATION_MIN
			= IntegerProperty.createProperty("specjbb.controller.profile.duration.min", 30 * (int) TimeUnit.SECONDS.toMillis(1), EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_PROFILE_PHASE_DURATION_MAX
			= IntegerProperty.createProperty("specjbb.controller.profile.duration.max", 60 * (int) TimeUnit.SECONDS.toMillis(1), EnumSet.of(GLOBAL));

	private static final Property<Boolean> PROP_SKIP_VALIDATION
			= BooleanProperty.createProperty("specjbb.controller.validation.skip", false, EnumSet.of(GLOBAL));

	private static final Property<Boolean> PROP_AGGRESSIVE_VALIDATION
			= BooleanProperty.createProperty("specjbb.controller.validation.aggressive", false, EnumSet.of(GLOBAL));


	/**
	 * The start and step fractions are stored as float and widened to double by their getters, so
	 * 0.1f reaches callers as about 0.10000000149.
	 */
	private static final Property<Float> PROP_LOADLEVEL_START
			= FloatProperty.createProperty("specjbb.controller.loadlevel.start", 1.0f, EnumSet.of(GLOBAL));

	private static final Property<Float> PROP_LOADLEVEL_STEP
			= FloatProperty.createProperty("specjbb.controller.loadlevel.step", 0.1f, EnumSet.of(GLOBAL));

	private static final Property<Float> PROP_VALIDATION_STEP
			= FloatProperty.createProperty("specjbb.controller.validation.step", 0.1f, EnumSet.of(GLOBAL));

	private static final Property<Float> PROP_RTCURVE_START
			= FloatProperty.createProperty("specjbb.controller.rtcurve.start", 0.0f, EnumSet.of(GLOBAL));

	private static final Property<Float> PROP_RTCURVE_STEP
			= FloatProperty.createProperty("specjbb.controller.rtcurve.step", 0.01f, EnumSet.of(GLOBAL));

	/**
	 * The discount, coupon and advertisement delays are long milliseconds. Discounts and
	 * advertisements run 3000 to 10000, and coupon expiry runs 10000 to 20000.
	 */
	private static final Property<Long> PROP_DISCOUNT_DELAY_MIN
			= LongProperty.createProperty("specjbb.sm.discount.delay.min", 3 * TimeUnit.SECONDS.toMillis(1));

	private static final Property<Long> PROP_DISCOUNT_DELAY_MAX
			= LongProperty.createProperty("specjbb.sm.discount.delay.max", 10 * TimeUnit.SECONDS.toMillis(1));

	private static final Property<Integer> PROP_DISCOUNT_BASIC_QTY_MIN
			= IntegerProperty.createProperty("specjbb.sm.discount.basic_agent.min", 50);

	private static final Property<Integer> PROP_DISCOUNT_BASIC_QTY_MAX
			= IntegerProperty.createProperty("specjbb.sm.discount.basic_agent.max", 100);

	private static final PositiveIntProperty PROP_DISCOUNT_QUEUE_SIZE
			= PositiveIntProperty.createProperty("specjbb.sm.discount.queue_size", 1);

	private static final Property<Long> PROP_COUPON_EXPIRATION_MIN
			= LongProperty.createProperty("specjbb.sm.coupon.expiration.min", 10 * TimeUnit.SECONDS.toMillis(1));

	private static final Property<Long> PROP_COUPON_EXPIRATION_MAX
			= LongProperty.createProperty("specjbb.sm.coupon.expiration.max", 20 * TimeUnit.SECONDS.toMillis(1));

	private static final Property<Integer> PROP_COUPON_GENERIC_PERCENT_MIN
			= IntegerProperty.createProperty("specjbb.sm.coupon.generic.percent.min", 5);

	private static final Property<Integer> PROP_COUPON_GENERIC_PERCENT_MAX
			= IntegerProperty.createProperty("specjbb.sm.coupon.generic.percent.max", 10);

	private static final Property<Integer> PROP_COUPON_SPECIFIC_PERCENT_MIN
			= IntegerProperty.createProperty("specjbb.sm.coupon.specific.percent.min", 5);

	private static final Property<Integer> PROP_COUPON_SPECIFIC_PERCENT_MAX
			= IntegerProperty.createProperty("specjbb.sm.coupon.specific.percent.max", 10);


	private static final Property<Integer> PROP_COUPON_ISSUE_THRESHOLD_PERCENT
			= IntegerProperty.createProperty("specjbb.sm.coupon.specific.issue.threshold.percent", 1);

	private static final Property<Integer> PROP_COUPON_ISSUE_COUNT_PERCENT
			= IntegerProperty.createProperty("specjbb.sm.coupon.specific.issue.count.percent", 20);

	private static final Property<Integer> PROP_COUPON_ISSUE_THRESHOLD
			= IntegerProperty.createProperty("specjbb.sm.coupon.generic.issue.threshold", 100);

	private static final PositiveIntProperty PROP_CATEGORY_COUNT
			= PositiveIntProperty.createProperty("specjbb.sm.category.count", 100);

	private static final PositiveIntProperty PROP_CATEGORY_PER_PRODUCT
			= PositiveIntProperty.createProperty("specjbb.sm.category.per_product", 4);

	private static final Property<Long> PROP_ADVERTISEMENT_DELAY_MIN
			= LongProperty.createProperty("specjbb.sm.advertisement.delay.min", 3 * TimeUnit.SECONDS.toMillis(1));

	private static final Property<Long> PROP_ADVERTISEMENT_DELAY_MAX
			= LongProperty.createProperty("specjbb.sm.advertisement.delay.max", 10 * TimeUnit.SECONDS.toMillis(1));

	private static final Property<Integer> PROP_ADVERTISEMENT_BASIC_QTY_MIN
			= IntegerProperty.createProperty("specjbb.sm.advertisement.basic_agent.min", 10);

	private static final Property<Integer> PROP_ADVERTISEMENT_BASIC_QTY_MAX
			= IntegerProperty.createProperty("specjbb.sm.advertisement.basic_agent.max", 15);

	private static final Property<Integer> PROP_ADVERTISEMENT_CUSTOMER_SIZE
			= IntegerProperty.createProperty("specjbb.sm.advertisement.customer.size", 10);

	private static final PositiveIntProperty PROP_ADVERTISEMENT_QUEUE_SIZE
			= PositiveIntProperty.createProperty("specjbb.sm.advertisement.queue_size", 1);

	private static final EnumProperty<AdvertisementAgentType> PROP_ADVERTISEMENT_AGENT_TYPE
			= EnumProperty.createProperty("specjbb.SM.adv_agent_type", AdvertisementAgentType.HQBASED);

	private static final PositiveIntProperty PROP_HOTNESS_INIT_MAX
			= PositiveIntProperty.createProperty("specjbb.product.hotness.max", 20);

	private static final PositiveIntProperty PROP_HOTNESS_DISCOUNT
			= PositiveIntProperty.createProperty("specjbb.product.hotness.discount", 5);

	private static final PositiveIntProperty PROP_HOTNESS_COUPON
			= PositiveIntProperty.createProperty("specjbb.product.hotness.coupon", 3);

	private static final PositiveIntProperty PROP_HOTNESS_ADVERTISEMENT
			= PositiveIntProperty.createProperty("specjbb.product.hotness.advertisement", 2);


	private static final Property<Integer> PROP_INSTALLMENT_PAYMENT_PERCENT
			= IntegerProperty.createProperty("specjbb.installmentpurchase.payment.percent", 25);

	private static final Property<Integer> PROP_INSTALLMENT_VOIDS_SIZE
			= IntegerProperty.createProperty("specjbb.installmentpurchase.void.size", 10000);

	/**
	 * The request-mix settings take their names from BusinessRequestName.getPropName() rather than
	 * from literals. The nine defaults here (1000, 5000, 3500, 0, 265, 10, 100, 100, 25) add up to
	 * 10000.
	 */
	private static final Property<Integer> PROP_INSTALLMENT_PURCHASE_PERCENT
			= IntegerProperty.createProperty(BusinessRequestName.INSTALLMENT_PURCHASE.getPropName(), 1000, EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_STORE_PURCHASE_PERCENT
			= IntegerProperty.createProperty(BusinessRequestName.INSTORE_PURCHASE.getPropName(), 5000, EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_ONLINE_PURCHASE_PERCENT
			= IntegerProperty.createProperty(BusinessRequestName.ONLINE_PURCHASE.getPropName(), 3500, EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_INVENTORY_VALUE_PERCENT
			= IntegerProperty.createProperty(BusinessRequestName.INVENTORY_VALUE.getPropName(), 0, EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_PRODUCT_RETURN_PERCENT
			= IntegerProperty.createProperty(BusinessRequestName.PRODUCT_RETURN.getPropName(), 265, EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_ASSOCIATIVITY_OF_CATEGORY_PERCENT
			= IntegerProperty.createProperty(BusinessRequestName.ASSOC_OF_CATEGORY.getPropName(), 10, EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_ASSOCIATIVITY_OF_PRODUCT_PERCENT
			= IntegerProperty.createProperty(BusinessRequestName.ASSOC_OF_PRODUCT.getPropName(), 100, EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_CUSTOMER_BUYING_BEHAVIOR_PERCENT
			= IntegerProperty.createProperty(BusinessRequestName.CUSTOMER_BUYING_BEHAVIOR.getPropName(), 100, EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_BUSINESS_REPORT_PERCENT
			= IntegerProperty.createProperty(BusinessRequestName.BUSINESS_REPORT.getPropName(), 25, EnumSet.of(GLOBAL));

	/**
	 * Parsed with java.util.logging.Level.parse, which accepts a level name such as FINE or an
	 * integer value. Its IllegalArgumentException is rewrapped as PropertyFormatException.
	 * isICloggingEnabled is derived from this value.
	 */
	private static final Property<Level> PROP_LOG_LEVEL
			= Property.createProperty("specjbb.logLevel", Level.INFO,
			EnumSet.of(CTRL_INDEPENDENT),
			new PropertyParser<Level>() {
				@Override
				public Level parse(Property<Level> prop, String propertyValue) {
					try {
						return Level.parse(propertyValue);
					} catch (IllegalArgumentException e) {
						throw new PropertyFormatException(e.getMessage());
					}
				}

				private static final long serialVersionUID = 4466677525101491401L;
			}
	);

	/**
	 * When true, toString lists every defined property, including unset ones at their defaults,
	 * instead of only the properties that are set.
	 */
	private static final BooleanProperty PROP_PROPERTIES_PRINT_DEFAULTS
			= BooleanProperty.createProperty("specjbb.properties.print.defaults", false);


	/**
	 * Used by setPropValue, setMultiPropValue, incorrectSetting and setInstance to report rejected
	 * or ignored settings.
	 */
	private static final Logger logger = Logger.getLogger("org.dordetix.jbb.util");

	/**
	 * The default is the processor count seen when this class initializes, and it stays fixed for
	 * the rest of the run. It is read per entity by getForkJoinWorkersFor(name). The queue-stripe,
	 * counter cap, timer pool and map-reducer defaults are taken the same way.
	 */
	private static final Property<Integer> PROP_FORKJOIN_WORKERS
			= PositiveIntProperty.createProperty("specjbb.forkjoin.workers",
			Runtime.getRuntime().availableProcessors(),
			EnumSet.of(MULTI, USER_SETTABLE));

	/**
	 * 1000 * 1000 = 1000000, read per entity by getForkJoinQueueSizeFor(name).
	 */
	private static final Property<Integer> PROP_FORKJOIN_QUEUESIZE
			= IntegerProperty.createProperty("specjbb.forkjoin.queueSize",
			1000 * 1000,
			EnumSet.of(MULTI));

	private static final Property<Integer> PROP_FORKJOIN_THRESHOLD
			= IntegerProperty.createProperty("specjbb.forkjoin.threshold",
			1, EnumSet.of(MULTI));

	private static final Property<Boolean> PROP_FORKJOIN_GUARDED
			= BooleanProperty.createProperty("specjbb.forkjoin.guarded",
			false, EnumSet.of(MULTI));

	private static final Property<Boolean> PROP_FORKJOIN_COMPENSATE
			= BooleanProperty.createProperty("specjbb.forkjoin.compensate", false);

	private static final EnumProperty<TransportSelectionPolicyType> PROP_IC_TRANSPORTSELECTION_TYPE
			= EnumProperty.createProperty("specjbb.comm.transportSelectionPolicy",
			TransportSelectionPolicyType.MAX_THROUGHPUT,
			EnumSet.of(CTRL_INDEPENDENT));

	private static final Property<Boolean> PROP_TRANSPORT_POOLED_JCE
			= BooleanProperty.createProperty("specjbb.comm.transportPooling.JCE", true);

	private static final Property<Boolean> PROP_TRANSPORT_POOLED_JAXB
			= BooleanProperty.createProperty("specjbb.comm.transportPooling.JAXB", true);

	private static final Property<Integer> PROP_INSTALLMENT_FEE_IN_CENTS
			= IntegerProperty.createProperty("specjbb.installmentFeeInCents", 1);

	private static final Property<Integer> PROP_INSTALLMENT_PURCHASE_PAYMENTDRIVER_DELAY
			= IntegerProperty.createProperty("specjbb.installmentpurchase.paymentdriver.delay", 1000);

	private static final Property<Integer> PROP_INSTALLMENT_PURCHASE_VOIDDRIVER_DELAY
			= IntegerProperty.createProperty("specjbb.installmentpurchase.voiddriver.delay", 1000);

	private static final Property<ProfileMode> PROP_PROFILING_MODE
			= EnumProperty.createProperty("specjbb.profiling.mode", ProfileMode.DISABLED,
			EnumSet.of(GLOBAL));

	private static final Property<IRDeciderType> PROP_IRDECIDER_TYPE
			= EnumProperty.createProperty("specjbb.irdecider.type", IRDeciderType.RANDOM_SIZE);

	private static final PositiveIntProperty PROP_IRDECIDER_BATCHSIZE
			= PositiveIntProperty.createProperty("specjbb.irdecider.const.size", 100);

	private static final PositiveIntProperty PROP_IRDECIDER_MIN_BATCHSIZE
			= PositiveIntProperty.createProperty("specjbb.irdecider.rand.minSize", 20);

	private static final PositiveIntProperty PROP_IRDECIDER_MAX_BATCHSIZE
			= PositiveIntProperty.createProperty("specjbb.irdecider.rand.maxSize", 80);

	private static final PositiveIntProperty PROP_IRDECIDER_BATCHCOUNT
			= PositiveIntProperty.createProperty("specjbb.irdecider.const.count", 4);

	private static final Property<Integer> PROP_IRDECIDER_SIEVE_MIN_BATCH
			= PositiveIntProperty.createProperty("specjbb.irdecider.sieve.minBatchSize", 2);

	private static final Property<Integer> PROP_IRDECIDER_SIEVE_MAX_BATCH
			= PositiveIntProperty.createProperty("specjbb.irdecider.sieve.maxBatchSize", 5000);

	private static final Property<Integer> PROP_IRDECIDER_SIEVE_MIN_BATCHES
			= PositiveIntProperty.createProperty("specjbb.irdecider.sieve.minBatches", 2);

	private static final Property<Integer> PROP_IRDECIDER_SIEVE_MAX_BATCHES
			= PositiveIntProperty.createProperty("specjbb.irdecider.sieve.maxBatches", 50);

	private static final Property<SchedulerType> PROP_SCHEDULER_TYPE
			= EnumProperty.createProperty("specjbb.txinjector.scheduler", SchedulerType.SINGLE_LOOP_TIMER);

	private static final Property<SpecRandomType> PROP_DRIVER_RANDOMTYPE
			= EnumProperty.createProperty("specjbb.txinjector.randomType", SpecRandomType.TRUNC_NEG_EXP);

	private static final Property<Integer> PROP_DRIVER_PROBE_WORKERS
			= PositiveIntProperty.createProperty("specjbb.txinjector.probeWorkers", 500);

	private static final Property<Float> PROP_DRIVER_PROBE_WORKERS_MULTIPLIER
			= FloatProperty.createProperty("specjbb.txinjector.probeWorkersMultiplier", 10f);

	/**
	 * The token interval is in milliseconds (1000). The three think-time values below are in
	 * nanoseconds: an average of 100 ms = 100000000 ns, a minimum of 10 ms and a maximum of 1000
	 * ms, and their getters return nanoseconds.
	 */
	private static final Property<Long> PROP_DRIVER_UPDATE_TOKEN_INTERVAL
			= LongProperty.createProperty("specjbb.txinjector.updateTokenInterval", TimeUnit.SECONDS.toMillis(1));

	private static final Property<Long> PROP_DRIVER_THINKTIME_AVG
			= LongProperty.createProperty("specjbb.txinjector.thinktime.avg", TimeUnit.MILLISECONDS.toNanos(100));

	private static final Property<Long> PROP_DRIVER_THINKTIME_MIN
			= LongProperty.createProperty("specjbb.txinjector.thinktime.min", TimeUnit.MILLISECONDS.toNanos(10));

	private static final Property<Long> PROP_DRIVER_THINKTIME_MAX
			= LongProperty.createProperty("specjbb.txinjector.thinktime.max", TimeUnit.MILLISECONDS.toNanos(1000));

	private static final Property<Boolean> PROP_DRIVER_USE_PREPARED
			= BooleanProperty.createProperty("specjbb.txinjector.usePrepared", true);

	private static final Property<Boolean> PROP_DRIVER_SKIP_NON_CRITICAL_FAILURE
			= BooleanProperty.createProperty("specjbb.txinjector.skipNonCriticalFailure", true);

	private static final Property<Integer> PROP_DRIVER_SAMPLEBUFFER_SIZE
			= PositiveIntProperty.createProperty("specjbb.txinjector.sampleBufferSize", 10000);

	private static final Property<Boolean> PROP_CONTROLLER_AUTOSEED
			= BooleanProperty.createProperty("specjbb.controller.autoSeed", false, EnumSet.of(GLOBAL));

	private static final Property<LockRefType> PROP_LOCKMANAGER_LOCKREFTYPE
			= EnumProperty.createProperty("specjbb.lockManager.refType", LockRefType.SOFT);

	private static final Property<Boolean> PROP_LOCKMANAGER_VERBOSELOCKS
			= BooleanProperty.createProperty("specjbb.lockManager.verboseLocks", false);

	private static final Property<LockManagerType> PROP_LOCKMANAGER_TYPE
			= EnumProperty.createProperty("specjbb.lockManager.type", LockManagerType.DELEGATE);

	private static final Property<SamplingBufferType> PROP_SAMPLINGBUFFER_TYPE
			= EnumProperty.createProperty("specjbb.samplingBuffer.type", SamplingBufferType.RANDOM_ARRAY);

	private static final Property<QueueType> PROP_QUEUE_BOUNDED_TYPE
			= EnumProperty.createProperty("specjbb.queue.bounded.type", QueueType.ABQ);

	private static final Property<QueueType> PROP_QUEUE_UNBOUNDED_TYPE
			= EnumProperty.createProperty("specjbb.queue.unbounded.type", QueueType.CLQ);

	private static final Property<QueueType> PROP_QUEUE_DELAY_TYPE
			= EnumProperty.createProperty("specjbb.queue.delay.type", QueueType.DELAYQ);

	private static final PositiveIntProperty PROP_QUEUE_STRIPES
			= PositiveIntProperty.createProperty("specjbb.queue.stripes", Runtime.getRuntime().availableProcessors());

	private static final PositiveIntProperty PROP_RECEIPTS_FOR_DM
			= PositiveIntProperty.createProperty("specjbb.datamining.receipts", 2500);

	private static final PositiveIntProperty PROP_INVOICES_FOR_DM
			= PositiveIntProperty.createProperty("specjbb.datamining.invoices", 100);

	private static final PositiveIntProperty PROP_DM_HOTTEST_COUNT
			= PositiveIntProperty.createProperty("specjbb.datamining.hottest.count", 5, EnumSet.of(MULTI));

	private static final PositiveIntProperty PROP_MAX_DM_RESULTS
			= PositiveIntProperty.createProperty("specjbb.datamining.results.max", 10);

	private static final PositiveIntProperty PROP_DM_LEAST_POPULAR_PRODUCTS_COUNT
			= PositiveIntProperty.createProperty("specjbb.datamining.leastpopularproducts.count", 10);

	private static final PositiveIntProperty PROP_DM_TOP_REPLENISHED_PRODUCTS_COUNT
			= PositiveIntProperty.createProperty("specjbb.datamining.topreplenishedproducts.count", 10);

	private static final Property<Boolean> PROP_IC_TRANSPORT_HINTS
			= BooleanProperty.createProperty("specjbb.comm.transportHints", true);

	private static final Property<Integer> PROP_CONTROLLER_SETTLE_MIN_DIFF
			= PositiveIntProperty.createProperty("specjbb.controller.settle.minDiff", 20, EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_CONTROLLER_MIN_IR
			= PositiveIntProperty.createProperty("specjbb.controller.minIR", 10, EnumSet.of(GLOBAL));

	private static final Property<SeedAgentType> PROP_SEEDAGENT_TYPE
			= EnumProperty.createProperty("specjbb.controller.seed.type", SeedAgentType.NONE, EnumSet.of(GLOBAL));

	private static final Property<CounterType> PROP_COUNTER_TYPE
			= EnumProperty.createProperty("specjbb.counter.type", CounterType.THREAD_HASHED);

	private static final PositiveIntProperty PROP_THREAD_HASH_COUNTER_CAP_BOUND
			= PositiveIntProperty.createProperty("specjbb.counter.threadhash.cap.bound", Runtime.getRuntime().availableProcessors());

	/**
	 * The name-to-definition registry. The static block at the end of the class fills it once.
	 * setPropValue, setMultiPropValue, findPropertyByName, getDefault, toString and getPropDefs
	 * all read it.
	 */
	private static Map<String, Property<?>> propDefs;

	/**
	 * The online-order delays are stored as Integer, but their getters return long by widening.
	 */
	private static final Property<Integer> PROP_ONLINE_INSTOREPICKUP_PROCESSING_GENERATOR_DELAY = IntegerProperty.createProperty("specjbb.online.instorepickup.processing.generator.delay", 1000);
	private static final Property<Integer> PROP_ONLINE_SHIPPINGORDER_PROCESSING_GENERATOR_DELAY = IntegerProperty.createProperty("specjbb.online.shippingorder.processing.generator.delay", 1000);
	private static final Property<Integer> PROP_CUSTOMER_REVIEW_SCORE_BUCKET_SIZE = IntegerProperty.createProperty("specjbb.customer.review.score.bucket", 1000);
	private static final Property<Integer> PROP_ONLINEPURCHASE_SAME_SM = NonNegativeIntProperty.createProperty("specjbb.onlinepurchase.sameSM", 70);
	private static final Property<Integer> PROP_ONLINEPURCHASE_SAME_HQ = NonNegativeIntProperty.createProperty("specjbb.onlinepurchase.sameHQ", 20);
	private static final Property<Integer> PROP_ONLINEPURCHASE_OTHER_HQ = NonNegativeIntProperty.createProperty("specjbb.onlinepurchase.otherHQ", 0);
	private static final Property<Integer> PROP_ONLINEPURCHASE_INSTORE_PICKUP = PositiveIntProperty.createProperty("specjbb.onlinepurchase.instore_pickup", 30);
	private static final Property<Integer> PROP_ONLINEPURCHASE_SHIPPING_COMPANIES_SIZE = PositiveIntProperty.createProperty("specjbb.onlinepurchase.shippingcompanies.hq", 5);
	private static final Property<Boolean> PROP_ONLINEPURCHASE_ONLY_LOCAL = BooleanProperty.createProperty("specjbb.onlinepurchase.onlyLocal", true);
	private static final Property<Integer> PROP_CUSTOMER_RATING_PERCENT = IntegerProperty.createProperty("specjbb.customer.rating.percent", 5);
	private static final Property<Integer> PROP_EDIT_ITEM_COUNT = IntegerProperty.createProperty("specjbb.edit.itemcount", 3);

	private static final Property<Integer> PROP_MAX_CUSTOMER_SCORE_BUCKETS = IntegerProperty.createProperty("specjbb.max.customer.score.buckets", 10);
	private static final Property<Integer> PROP_MAX_BARCODES_PER_SCORE = IntegerProperty.createProperty("specjbb.max.customer.score.barcodesPerScore", 1000);

	private static final Property<Integer> PROP_DM_BUSINESS_REPORT_REQUEST_DELAY = IntegerProperty.createProperty("specjbb.dm.businessreport.generator.delay", 2000);

	/**
	 * Creates the shared instance lazily with double-checked locking. The volatile INSTANCE lets
	 * the unlocked first check see a fully built object. The second check inside the class lock
	 * stops two racing threads from each creating one. This is the same class monitor that the
	 * static synchronized setInstance holds.
	 */
	public static JbbProperties getInstance() {
		if (INSTANCE == null) {
			synchronized (JbbProperties.class) {
				if (INSTANCE == null) {
					INSTANCE = new JbbProperties();
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * Replaces the shared instance with an empty one and drops all settings, without taking the
	 * class lock. Code already holding the old reference keeps using it.
	 */
	@SuppressWarnings("WeakerAccess")
	public static void reset() {
		INSTANCE = new JbbProperties();
	}

	/**
	 * Tries an exact name first, then returns the first defined name found anywhere inside the
	 * given string, so a name with an extra suffix resolves to its base definition. HashMap order
	 * decides ties: a name beginning "specjbb.comm.messageBufferPeriod" contains both that name
	 * and "specjbb.comm.messageBuffer", and either may come back. Returns null when nothing
	 * matches.
	 */
	public static Property<?> findPropertyByName(String name) {
		if (propDefs.containsKey(name)) {
			return propDefs.get(name);
		}
		for (String definedPropName : propDefs.keySet()) {
			if (name.contains(definedPropName)) {
				return propDefs.get(definedPropName);
			}
		}
		return null;
	}

	/**
	 * Strips the directories and returns the name without its .raw or .sub suffix. The strict form
	 * is specjbb2015, one word character, then 8 and 5 digits, so
	 * "dir/specjbb2015-X-11111111-00001.raw" gives "specjbb2015-X-11111111-00001". Any other name
	 * ending in .raw or .sub falls to the looser pattern, so "run.sub" gives "run". A name with
	 * neither suffix, or exactly ".raw", throws.
	 */
	public static String getPrefixFromRawTemplateFileName(String fileName) {
		String pattern = "(specjbb2015-\\w-\\d{8}-\\d{5})\\.(?:raw|sub)";
		String fName = Paths.get(fileName).getFileName().toString();
		Matcher matcher = Pattern.compile(pattern).matcher(fName);
		if (matcher.matches()) {
			return matcher.group(1);
		}
		pattern = "(.+)\\.(?:raw|sub)";
		matcher = Pattern.compile(pattern).matcher(fName);
		if (matcher.matches()) {
			return matcher.group(1);
		}
		// The message quotes the looser pattern, because pattern was reassigned before this point.
		throw new IllegalArgumentException("File name " + fName + " does not match pattern " + pattern);
	}

	/**
	 * Only names in the strict form yield a category. The single captured character is compared
	 * with each RunCategory short name; a match returns that category and an unknown character
	 * throws. The extension after the dot is optional here, so a name ending right after the dot
	 * also matches. Any other name returns NONE rather than throwing.
	 */
	public static Launcher.RunCategory getRunCategoryFromRawTemplateFileName(String fileName) {
		String pattern = "specjbb2015-(\\w)-\\d{8}-\\d{5}\\.(?:raw|sub)?";
		Matcher matcher = Pattern.compile(pattern).matcher(Paths.get(fileName).getFileName().toString());
		if (matcher.matches()) {
			String shortName = matcher.group(1);
			for (Launcher.RunCategory rc : Launcher.RunCategory.values()) {
				if (shortName.equals(rc.getShortName())) {
					return rc;
				}
			}
			throw new IllegalArgumentException("File name " + fileName + " does not match known category name");
		}
		return Launcher.RunCategory.NONE;
	}

	/**
	 * Uses the same two-step match for run data files. The strict form may end in .data.gz or in
	 * .data.gz followed by the optional recompressed part, and both give the same prefix. The
	 * loose fallback accepts only names ending exactly in .data.gz, so a non-standard name
	 * carrying the recompressed suffix throws.
	 */
	public static String getPrefixFromRunDataFileName(String fileName) {
		String pattern = "(specjbb2015-\\w-\\d{8}-\\d{5})\\.data\\.gz(.recompressed.gz)?";
		String fName = Paths.get(fileName).getFileName().toString();
		Matcher matcher = Pattern.compile(pattern).matcher(fName);
		if (matcher.matches()) {
			return matcher.group(1);
		}
		pattern = "(.+)\\.data\\.gz";
		matcher = Pattern.compile(pattern).matcher(fName);
		if (matcher.matches()) {
			return matcher.group(1);
		}
		throw new IllegalArgumentException("File name " + fName + " does not match pattern " + pattern);
	}

	/**
	 * Unlike the prefix method, this recognizes only the plain .data.gz ending, so a recompressed
	 * standard name returns NONE.
	 */
	public static Launcher.RunCategory getRunCategoryFromRunDataFileName(String fileName) {
		String pattern = "specjbb2015-(\\w)-\\d{8}-\\d{5}\\.data\\.gz";
		Matcher matcher = Pattern.compile(pattern).matcher(Paths.get(fileName).getFileName().toString());
		if (matcher.matches()) {
			String shortName = matcher.group(1);
			for (Launcher.RunCategory rc : Launcher.RunCategory.values()) {
				if (shortName.equals(rc.getShortName())) {
					return rc;
				}
			}
			throw new IllegalArgumentException("File name " + fileName + " does not match known category name");
		}
		return Launcher.RunCategory.NONE;
	}

	/**
	 * Collects the properties that have an entry in this map and, when descendant is true, in
	 * every ancestor. Presence of the key is what counts: a null value stored by setInstance, or
	 * an empty per-entity map, still counts as set. The raw Set casts let each keySet() be added
	 * to the wildcard collection.
	 */
	@SuppressWarnings("unchecked")
	private Collection<Property<?>> getAllSetProperties(boolean descendant) {
		Collection<Property<?>> keys = new HashSet<>();
		//noinspection RedundantCast
		keys.addAll((Set) propValues.keySet());
		if (descendant) {
			JbbProperties props = parent;
			while (props != null) {
				//noinspection RedundantCast
				keys.addAll((Set) props.propValues.keySet());
				props = props.parent;
			}
		}
		return keys;
	}

	/**
	 * Gathers every entity name that has a value for prop in this map and, when descendant is
	 * true, in each ancestor. The empty name is included wherever a catch-all value was set.
	 * Throws IllegalArgumentException for a single-valued property.
	 */
	@SuppressWarnings("unchecked")
	private Collection<String> getAllSetEntitiesForMultiProperty(Property<?> prop, boolean descendant) {
		Collection<String> entities = new HashSet<>();
		if (prop.isMultiProp()) {
			Map<String, ?> valueMap = (Map) propValues.get(prop);
			if (valueMap != null) {
				entities.addAll(valueMap.keySet());
			}
			if (descendant) {
				JbbProperties props = parent;
				while (props != null) {
					valueMap = (Map) props.propValues.get(prop);
					if (valueMap != null) {
						entities.addAll(valueMap.keySet());
					}
					props = props.parent;
				}
			}
			return entities;
		} else
			throw new IllegalArgumentException("Internal Error: " + prop + " is not multi-property and has no entity info to request");
	}

	/**
	 * Flattens the chain into one map of effective values for every property set anywhere in it.
	 * Properties that no level sets are left out rather than mapped to defaults. The copy
	 * constructor, setInstance, equals and hashCode all rely on this view.
	 */
	public Map<Property<?>, Object> getPropValues() {
		Map<Property<?>, Object> resultMap = new HashMap<>();
		for (Property<?> prop : getAllSetProperties(true)) {
			if (prop.isMultiProp()) {
				Map<String, Object> multiPropMap = new TreeMap<>();
				resultMap.put(prop, multiPropMap);
				for (String entity : getAllSetEntitiesForMultiProperty(prop, true)) {
					// The two-argument lookup can return the level's empty-name value or a
					// parent's value. The sorted map therefore records what each entity resolves
					// to, not necessarily what was stored for it.
					multiPropMap.put(entity, getProperty(prop, entity));
				}
			} else {
				resultMap.put(prop, getProperty(prop));
			}
		}
		return resultMap;
	}

	/**
	 * Builds an instance in which every defined property is explicitly set to its default, with
	 * per-entity ones under the empty entity name. Because every key is present, toString on it
	 * lists all properties. Its equals also differs from a fresh empty instance, although
	 * getProperty lookups return the same values.
	 */
	public static JbbProperties getDefault() {
		Map<Property<?>, Object> resultMap = new HashMap<>();
		for (Property<?> prop : getPropDefs().values()) {
			if (prop.isMultiProp()) {
				Map<String, Object> multiPropMap = new HashMap<>();
				multiPropMap.put("", prop.getDefault());
				resultMap.put(prop, multiPropMap);
			} else {
				resultMap.put(prop, prop.getDefault());
			}
		}
		return new JbbProperties(resultMap);
	}

	/**
	 * Starts with an empty mutable map and no parent, so every lookup falls back to the definition
	 * defaults.
	 */
	public JbbProperties() {
		this(new HashMap<>());
	}

	/**
	 * Copies the effective values of the source and its whole parent chain into a new flat map.
	 * The copy has no parent and does not see later changes to the source. The value objects are
	 * shared, not cloned.
	 */
	public JbbProperties(JbbProperties jbbProperties) {
		this(jbbProperties.getPropValues());
	}

	/**
	 * Keeps the given map itself as storage, not a copy. The callers here always pass a map they
	 * have just built.
	 */
	private JbbProperties(Map<Property<?>, Object> propValues) {
		this.propValues = propValues;
		parent = null;
	}

	/**
	 * Links a fallback instance that is consulted for anything this one does not set. Lookups
	 * follow parent links until they reach null, so the chain must not loop back on itself.
	 */
	public void setParent(JbbProperties parent) {
		this.parent = parent;
	}

	// Controller-independent properties keep their local values; everything else is taken from jbbProps.
	public static synchronized void setInstance(JbbProperties jbbProps) {
		// construct the resulting map.
		Map<Property<?>, Object> resultPropValues = new HashMap<>();
		// Both sides are flattened first, so the new INSTANCE is a single map with no parent. A
		// controller-independent key from either side logs a warning, even when only the local
		// side has it. It keeps its local value, or is dropped if it was never set locally. Any
		// other key takes the incoming value; one set only locally gets null, which getProperty
		// treats as unset, so it reverts to its default.
		Map<Property<?>, Object> thisPropValues = JbbProperties.getInstance().getPropValues();
		Map<Property<?>, Object> newPropValues = jbbProps.getPropValues();
		Set<Property<?>> propKeySet = new HashSet<>();
		propKeySet.addAll(newPropValues.keySet());
		propKeySet.addAll(thisPropValues.keySet());
		for (Property<?> key : propKeySet) {
			if (key.isControllerIndependent()) {
				logger.warning("Controller cannot update " + key + " property value, it is only set on agent side");
				if (thisPropValues.containsKey(key)) {
					resultPropValues.put(key, thisPropValues.get(key));
				}
			} else {
				resultPropValues.put(key, newPropValues.get(key));
			}
		}
		// Assigned while holding the class lock that getInstance also uses. The volatile write
		// publishes the merged instance to other threads.
		INSTANCE = new JbbProperties(resultPropValues);
	}

	/**
	 * Parses and stores a textual setting by exact property name. Unknown and read-only names end
	 * in incorrectSetting, which throws, so a null property is never dereferenced below. A
	 * per-entity property set this way goes into its empty-name slot, which acts as the value for
	 * every entity without its own.
	 */
	public void setPropValue(String propName, String propertyValue) {
		final Property<?> property = propDefs.get(propName);
		if (property == null) {
			incorrectSetting("Internal Error: There is no property with the name " + propName);
		}
		if (!property.isReadOnly()) {
			if (property.isMultiProp()) {
				setMultiPropValue(propName, "", propertyValue);
			} else {
				try {
					// parse runs before put, so a rejected value leaves any earlier value in
					// place. The exception is logged with the name and text, then rethrown to the
					// caller.
					propValues.put(property, property.parse(propertyValue));
				} catch (PropertyFormatException e) {
					logger.severe("Incorrect setting: '" + property.getName() + "=" + propertyValue + "' (" + e.getMessage() + ")");
					throw e;
				}
			}
		} else {
			incorrectSetting("Incorrect setting: '" + propName + "=" + propertyValue + "' (Read only property)");
		}
	}

	/**
	 * Stores a value for one entity of a per-entity property. An entityName of "" is the catch-all
	 * slot that setPropValue uses. Unknown names, single-valued properties and read-only ones all
	 * throw through incorrectSetting.
	 */
	@SuppressWarnings("unchecked")
	public void setMultiPropValue(String propName, String entityName, String propertyValue) {
		final Property property = propDefs.get(propName);
		if (property == null) {
			incorrectSetting("Internal Error: There is no property with the name " + propName);
		}
		if (!property.isMultiProp()) {
			incorrectSetting("Incorrect setting: '" + propName + "." + entityName + "'" + " (Property '" + propName + "' is not multi-property but used in multi-property context)");
		}
		if (!property.isReadOnly()) {
			try {
				// The inner map is created and stored before parsing. If parsing then fails, the
				// property keeps an empty map: it counts as set for getAllSetProperties, while
				// lookups fall through to the parent or default.
				Map<String, Object> curMap = (Map<String, Object>) propValues.get(property);
				if (curMap == null) {
					curMap = new HashMap<>();
					propValues.put(property, curMap);
				}
				curMap.put(entityName, property.parse(propertyValue));
			} catch (PropertyFormatException e) {
				logger.severe("Incorrect setting: '" + propName + "." + entityName + "=" + propertyValue + "' (" + e.getMessage() + ")");
				throw e;
			}
		} else {
			incorrectSetting("Incorrect setting: '" + property.getName() + "." + entityName + "=" + propertyValue + "' (Read only property)");
		}
	}

	/**
	 * Read-only properties always pass. A per-entity property checks the resolved value of each
	 * entity set anywhere in the chain. It folds the results, starting from PASSED, with
	 * PropertyCompliance.max and appends one line per non-passing entity; the empty entity is
	 * printed under the bare property name. If no entity is set, the result is PASSED. Any other
	 * property is checked on its effective value, which may be the default.
	 */
	@SuppressWarnings("unchecked")
	public PropertyCompliance checkCompliance(Property prop, StringBuilder message) {
		if (prop.isReadOnly()) {
			return PropertyCompliance.PASSED;
		}
		if (prop.isMultiProp()) {
			PropertyCompliance compliance = PropertyCompliance.PASSED;
			for (String entity : getAllSetEntitiesForMultiProperty(prop, true)) {
				Object value = getProperty(prop, entity);
				String propname = entity.isEmpty() ? prop.toString() : prop.toString() + '.' + entity;
				PropertyCompliance entityCompliance = prop.checkCompliance(value, this);
				switch (entityCompliance) {
					case PASSED:
						continue;
					case WARNING:
						compliance = PropertyCompliance.max(compliance, PropertyCompliance.WARNING);
						message.append(propname + " = " + value + ", compliant value is '" + prop.getComplianceString() + "' \n");
						continue;
					case FAILED:
						compliance = PropertyCompliance.max(compliance, PropertyCompliance.FAILED);
						message.append(propname + " = " + value + ", compliant value is '" + prop.getComplianceString() + "' \n");
						continue;
				}
			}
			return compliance;
		} else {
			Object value = getProperty(prop);
			PropertyCompliance compliance = prop.checkCompliance(value, this);
			if (compliance != PropertyCompliance.PASSED) {
				message.append(prop + " = " + value + ", compliant value is '" + prop.getComplianceString() + "' \n");
			}
			return compliance;
		}

	}

	/**
	 * Logs at SEVERE and always throws PropertyFormatException. The setters rely on it never
	 * returning.
	 */
	private void incorrectSetting(String error) {
		logger.severe(error);
		throw new PropertyFormatException(error);
	}

	/**
	 * Resolves a single-valued property: this map first, then the parent chain, then the
	 * definition default. A stored null is treated like a missing key. Calling it for a per-entity
	 * property throws PropertyFormatException.
	 */
	@SuppressWarnings("unchecked")
	private <T> T getProperty(Property<T> prop) {
		if (!prop.isMultiProp()) {
			T value = (T) propValues.get(prop);
			if (value == null) {
				return parent != null ? parent.getProperty(prop) : prop.getDefault();
			} else {
				return value;
			}
		} else
			throw new PropertyFormatException("Internal Error: " + prop + " is multi-property");
	}

	/**
	 * At each level the order is the entity's value, then that level's empty-name value, and only
	 * then the parent. A catch-all set on a child therefore hides an entity value on its parent:
	 * with parent X=4 and child ""=2, X resolves to 2. Calling it for a single-valued property
	 * throws.
	 */
	@SuppressWarnings("unchecked")
	private <T> T getProperty(Property<T> prop, String entity) {
		if (prop.isMultiProp()) {
			Map<String, T> valueMap = (Map<String, T>) propValues.get(prop);
			if (valueMap != null) {
				T value = valueMap.get(entity);
				if (value != null) {
					return value;
				}
				T globalValue = valueMap.get("");
				if (globalValue != null) {
					return globalValue;
				}
				return parent != null ? parent.getProperty(prop, entity) : prop.getDefault();
			} else {
				return parent != null ? parent.getProperty(prop, entity) : prop.getDefault();
			}
		} else
			throw new PropertyFormatException("Internal Error: " + prop + " is not multi-property");
	}

	/**
	 * Renders name=value entries through CollectionUtils.map. With print-defaults on, it takes
	 * every definition, sorted by name through the TreeSet. Otherwise the TreeSet is replaced by
	 * the set properties from getAllSetProperties, whose HashSet order is unspecified.
	 */
	public String toString(boolean descendant) {
		Collection<Property<?>> keys = new TreeSet<>(new Comparator<Property<?>>() {
			@Override
			public int compare(Property<?> first, Property<?> second) {
				return first.getName().compareTo(second.getName());
			}
		});
		// Uses this instance's effective print-defaults value, which is itself resolved through
		// the parent chain.
		if (isPrintDefaultsEnabled()) {
			keys.addAll(propDefs.values());
		} else {
			keys = getAllSetProperties(descendant);
		}

		return CollectionUtils.map(keys,
				new UnaryFunction<Property<?>, String>() {
					@Override
					public String apply(final Property<?> prop) {
						if (prop.isMultiProp()) {
							Collection<String> entities = new TreeSet<>();
							// The empty name is always listed, even with no catch-all set, which
							// shows what entities without their own value resolve to. The TreeSet
							// sorts the entity names.
							entities.add("");
							entities.addAll(getAllSetEntitiesForMultiProperty(prop, descendant));
							return prop.getName() + "=" + CollectionUtils.map(entities,
									new UnaryFunction<String, String>() {
										@Override
										public String apply(String key) {
											return key + "=" + prop.toString(getProperty(prop, key));
										}
									}
							);
						} else {
							return prop.getName() + "=" + prop.toString(getProperty(prop));
						}
					}
				}

		).toString();
	}

	/**
	 * Includes values inherited from every ancestor.
	 */
	@Override
	public String toString() {
		return toString(true);
	}

	/**
	 * An explicit positive setting in milliseconds is converted to whole seconds, truncating.
	 * Otherwise the method takes the longest phase budget, adds 2000 ms and converts. With all
	 * defaults the settle allowance is 30000. The budgets are 30000; 60000 for validation; 70000
	 * for load level; 90000 for profile; 210000 for warmup, which gets no allowance; 120000 for
	 * the RT curve; 270000 after failure (180000 + 90000); and 90000 for the fixed 60 s. So 270000
	 * + 2000 = 272000 ms, and the method returns 272.
	 */
	public int getMaxIterationDurationInSec() {
		int propValue = getProperty(PROP_CUSTOMERDRIVER_EXPECTED_MAX_DURATION);
		if (propValue > 0) {
			return (int) TimeUnit.MILLISECONDS.toSeconds(propValue);
		}
		int defaultMaxSettleDuration = Math.min(getSettleMaxTime(), getRTPollingInterval());
		int durationMsec = defaultMaxSettleDuration + 0;
		durationMsec = Math.max(durationMsec,
				defaultMaxSettleDuration + Math.min(getValidationPhaseMaxDuration(), getRTPollingInterval()));
		durationMsec = Math.max(durationMsec,
				defaultMaxSettleDuration + Math.min(getLoadLevelPhaseMaxDuration(), getLoadLevelPhaseGatherRTInterval()));
		durationMsec = Math.max(durationMsec,
				defaultMaxSettleDuration + Math.min(getProfileMaxDuration(), getRTPollingInterval()));
		durationMsec = Math.max(durationMsec, Math.min(getRTcurvePhaseWarmupMaxDuration(), getRTPollingInterval()));
		durationMsec = Math.max(durationMsec, defaultMaxSettleDuration + Math.min(getRTcurvePhaseMaxDuration(), getRTPollingInterval()));
		durationMsec = Math.max(durationMsec, getSettleAfterFailureMaxTime() + Math.min(getRTcurveAfterFailurePhaseMaxDuration(), getRTPollingInterval()));
		durationMsec = Math.max(durationMsec, defaultMaxSettleDuration + (int) TimeUnit.SECONDS.toMillis(60));

		return (int) TimeUnit.MILLISECONDS.toSeconds(2000 + durationMsec);
	}

	public boolean isDumpScheduledRT() {
		return getProperty(PROP_CUSTOMERDRIVER_DUMP_SCHEDULED_RT);
	}

	public boolean isDumpSubmittedRT() {
		return getProperty(PROP_CUSTOMERDRIVER_DUMP_SUBMITTED_RT);
	}

	public List<Pair<Integer, Integer>> getRTCollectionDistributionParams() {
		return getProperty(PROP_RT_COLLECTION_DISTRIBUTION);
	}

	/**
	 * Entity-named getters like this one resolve through the per-entity lookup. An entity name
	 * that was never configured still gets the empty-name value or the default.
	 */
	public ThreadPoolType getThreadPoolTypeFor(String name) {
		return getProperty(PROP_THREADPOOL_TYPE, name);
	}

	public int getForkJoinWorkersFor(String name) {
		return getProperty(PROP_FORKJOIN_WORKERS, name);
	}

	public int getForkJoinQueueSizeFor(String name) {
		return getProperty(PROP_FORKJOIN_QUEUESIZE, name);
	}

	public int getForkJoinThresholdFor(String name) {
		return getProperty(PROP_FORKJOIN_THRESHOLD, name);
	}

	public int getRTcurvePhaseMinDuration() {
		return getProperty(PROP_RTCURVE_PHASE_DURATION_MIN);
	}

	public int getRTcurvePhaseMaxDuration() {
		return getProperty(PROP_RTCURVE_PHASE_DURATION_MAX);
	}

	public int getRTcurvePhaseWarmupMinDuration() {
		return getProperty(PROP_RTCURVE_PHASE_WARMUP_DURATION_MIN);
	}

	public int getRTcurvePhaseWarmupMaxDuration() {
		return getProperty(PROP_RTCURVE_PHASE_WARMUP_DURATION_MAX);
	}

	public float getRTcurvePhaseWarmupStep() {
		return getProperty(PROP_RTCURVE_WARMUP_STEP);
	}

	public int getMinOkInARowForSteady() {
		return getProperty(PROP_RTCURVE_PHASE_OK_IN_A_ROW);
	}

	public int getRTcurveAfterFailurePhaseMinDuration() {
		return getProperty(PROP_RTCURVE_AFTER_FAILURE_PHASE_DURATION_MIN);
	}

	public int getRTcurveAfterFailurePhaseMaxDuration() {
		return getProperty(PROP_RTCURVE_AFTER_FAILURE_PHASE_DURATION_MAX);
	}

	public int getLoadLevelPhaseMinDuration() {
		return getProperty(PROP_LOADLEVEL_PHASE_DURATION_MIN);
	}

	public int getLoadLevelPhaseGatherRTInterval() {
		return getProperty(PROP_LOADLEVEL_PHASE_DURATION_RT_INTERVAL);
	}

	public int getValidationPhaseMinDuration() {
		return getProperty(PROP_VALIDATION_PHASE_DURATION_MIN);
	}

	public int getValidationPhaseMaxDuration() {
		return getProperty(PROP_VALIDATION_PHASE_DURATION_MAX);
	}

	public int getLoadLevelPhaseMaxDuration() {
		return getProperty(PROP_LOADLEVEL_PHASE_DURATION_MAX);
	}

	public int getProfileMinDuration() {
		return getProperty(PROP_PROFILE_PHASE_DURATION_MIN);
	}

	public int getProfileMaxDuration() {
		return getProperty(PROP_PROFILE_PHASE_DURATION_MAX);
	}

	public boolean getSkipValidation() {
		return getProperty(PROP_SKIP_VALIDATION);
	}

	public boolean getAggressiveValidation() {
		return getProperty(PROP_AGGRESSIVE_VALIDATION);
	}

	public double getLoadLevelStart() {
		return getProperty(PROP_LOADLEVEL_START);
	}

	public double getLoadLevelStep() {
		return getProperty(PROP_LOADLEVEL_STEP);
	}

	public double getValidationStep() {
		return getProperty(PROP_VALIDATION_STEP);
	}

	public double getRTCurveStart() {
		return getProperty(PROP_RTCURVE_START);
	}

	public double getRTcurveStep() {
		return getProperty(PROP_RTCURVE_STEP);
	}

	public int getSettleMaxTime() {
		return getProperty(PROP_SETTLE_MAX_TIME);
	}

	public int getRTPollingInterval() {
		return getProperty(PROP_RT_POLLING_INTERVAL);
	}

	public int getSettleAfterFailureMaxTime() {
		return getProperty(PROP_SETTLE_AFTER_FAILURE_MAX_TIME);
	}

	public int getSettleMinTime() {
		return getProperty(PROP_SETTLE_MIN_TIME);
	}

	public int getMinOkInARowForSettling() {
		return getProperty(PROP_SETTLE_MIN_OK_IN_A_ROW);
	}

	public int getRampupSettleMaxTime() {
		return getProperty(PROP_RAMPUP_SETTLE_MAX_TIME);
	}

	public int getRampupSettleMinTime() {
		return getProperty(PROP_RAMPUP_SETTLE_MIN_TIME);
	}


	public int getControllerPresetIR() {
		return getProperty(PROP_CONTROLLER_PRESET_IR);
	}

	public ControllerType getControllerType() {
		return getProperty(PROP_CONTROLLER_TYPE);
	}

	/**
	 * Widens the int millisecond value to long.
	 */
	public long getControllerPresetIRDuration() {
		return getProperty(PROP_CONTROLLER_PRESET_DURATION);
	}

	public TransportSelectionPolicyType getTransportSelectionPolicyType() {
		return getProperty(PROP_IC_TRANSPORTSELECTION_TYPE);
	}

	public ProfileMode getProfilingMode() {
		return getProperty(PROP_PROFILING_MODE);
	}

	public IRDeciderType getIRDeciderType() {
		return getProperty(PROP_IRDECIDER_TYPE);
	}

	public int getIRDeciderBatchSize() {
		return getProperty(PROP_IRDECIDER_BATCHSIZE);
	}

	public int getIRDeciderMinBatchSize() {
		return getProperty(PROP_IRDECIDER_MIN_BATCHSIZE);
	}

	public int getIRDeciderMaxBatchSize() {
		return getProperty(PROP_IRDECIDER_MAX_BATCHSIZE);
	}

	public int getIRDeciderBatchCount() {
		return getProperty(PROP_IRDECIDER_BATCHCOUNT);
	}

	public SchedulerType getSchedulerType() {
		return getProperty(PROP_SCHEDULER_TYPE);
	}

	public boolean isAutoSeed() {
		return getProperty(PROP_CONTROLLER_AUTOSEED);
	}

	/**
	 * Formats the int and goes through setPropValue, so the property's parser checks it as it
	 * would a textual setting. A rejected value throws PropertyFormatException. setProductCount
	 * works the same way.
	 */
	public void setCustomerCount(int customerCount) {
		setPropValue(PROP_CUSTOMER_COUNT.getName(), String.valueOf(customerCount));
	}

	public void setProductCount(int productCount) {
		setPropValue(PROP_PRODUCT_COUNT.getName(), String.valueOf(productCount));
	}

	/**
	 * Writes the run data directory property, the same one getRunDataDir returns.
	 */
	public void setDatafileName(String datafileName) {
		setPropValue(PROP_RUNDATA_DIR.getName(), datafileName);
	}

	public LockRefType getLockManagerReferenceType() {
		return getProperty(PROP_LOCKMANAGER_LOCKREFTYPE);
	}

	public boolean getLockManagerVerboseLocks() {
		return getProperty(PROP_LOCKMANAGER_VERBOSELOCKS);
	}

	public LockManagerType getLockManagerType() {
		return getProperty(PROP_LOCKMANAGER_TYPE);
	}

	public int getControllerSettleMinDiff() {
		return getProperty(PROP_CONTROLLER_SETTLE_MIN_DIFF);
	}

	public int getControllerMinIR() {
		return getProperty(PROP_CONTROLLER_MIN_IR);
	}

	public boolean isTransactionLoggingEnabled() {
		return getProperty(PROP_LOGGING_TX);
	}

	public boolean isForkJoinGuarded(String name) {
		return getProperty(PROP_FORKJOIN_GUARDED, name);
	}

	public boolean isICfavorTransportHints() {
		return getProperty(PROP_IC_TRANSPORT_HINTS);
	}

	public InventoryType getSupermarketInventoryType() {
		return getProperty(PROP_SM_INVENTORY_TYPE);
	}

	public int getNumberOfInventoryProducts() {
		return getProperty(PROP_SM_INVENTORY_PRODUCTS);
	}

	public int getNumberOfInventoryBuckets() {
		return getProperty(PROP_SM_INVENTORY_BUCKETS);
	}

	public PurchaseAgent.Type getPurchaseAgentType() {
		return getProperty(PROP_SM_PURCHASE_AGENT);
	}

	public float getPercentageOfProductsToUniformBias() {
		return getProperty(PROP_PRODUCTS_UNIFORM);
	}

	public int getUniformBiasFrequency() {
		return getProperty(PROP_UNIFORM_BIAS_FREQUENCY);
	}

	public int getNumberOfGroups() {
		return getProperty(PROP_NUMBER_GROUP);
	}

	public List<Group> getGroupInfo() {
		return getProperty(PROP_GROUP_INFO);
	}

	/**
	 * Writes straight into propValues, which in this class is the only way to give the read-only
	 * group info a value, since setPropValue rejects it. The list is stored as passed, not copied.
	 */
	public void setGroupInfo(List<Group> list) {
		propValues.put(PROP_GROUP_INFO, list);
	}

	public int getNumberOfBackendJVMs() {
		return getProperty(PROP_NUMBER_BACKEND);
	}

	public int getNumberOfTxInjectorJVMs() {
		return getProperty(PROP_NUMBER_TI);
	}

	public BackendEntitiesDistribution getBackendEntitiesDistribution() {
		return getProperty(PROP_BACKEND_JVMS_ENTITIES_DISTRIBUTION);
	}

	public int getTxPerSubBatch() {
		return getProperty(PROP_TXPERSUBBATCH);
	}

	public int getWorkerPoolCountFor(String name) {
		return getProperty(PROP_WORKERPOOLCOUNT, name);
	}

	public int getBatchWorkerCountFor(String name) {
		return getProperty(PROP_MAX_WORKERCOUNT, name);
	}

	public int getSubBatchWorkerCountFor(String name) {
		return getProperty(PROP_MAX_SUBWORKERCOUNT, name);
	}

	public int getMinBatchWorkerCountFor(String name) {
		return getProperty(PROP_MIN_WORKERCOUNT, name);
	}

	public int getMinSubBatchWorkerCountFor(String name) {
		return getProperty(PROP_MIN_SUBWORKERCOUNT, name);
	}

	public int getQueueSizeFor(String name) {
		return getProperty(PROP_QUEUECOUNT, name);
	}

	public int getSubQueueSizeFor(String name) {
		return getProperty(PROP_SUBQUEUECOUNT, name);
	}

	public String getControllerHostname() {
		return getProperty(PROP_CONTROLLER_HOSTNAME);
	}

	public int getControllerPort() {
		return getProperty(PROP_CONTROLLER_PORT);
	}

	public String getConnectivityType() {
		return getProperty(PROP_CONNECTIVITY);
	}

	public int getConnectivityWorkerMinThreads() {
		return getProperty(PROP_CONNECTIVITY_WORKER_POOL_MIN);
	}

	public int getConnectivityWorkerMaxThreads() {
		return getProperty(PROP_CONNECTIVITY_WORKER_POOL_MAX);
	}

	public int getConnectivitySelectorRunnersCount() {
		return getProperty(PROP_CONNECTIVITY_SELECTOR_RUNNERS_COUNT);
	}

	public int getCustomerCount() {
		return getProperty(PROP_CUSTOMER_COUNT);
	}

	public int getProductCount() {
		return getProperty(PROP_PRODUCT_COUNT);
	}

	public int getMinProductQuantity() {
		return getProperty(PROP_SM_INVENTORY_PRODUCT_QUANTITY_MIN);
	}

	public int getMaxProductQuantity() {
		return getProperty(PROP_SM_INVENTORY_PRODUCT_QUANTITY_MAX);
	}

	public String getRunDataDir() {
		return getProperty(PROP_RUNDATA_DIR);
	}

	public int getCustomerDriverThreads(String name) {
		return getProperty(PROP_CUSTOMERDRIVER_THREADS, name);
	}

	public int getCustomerDriverQueueMultiplier() {
		return getProperty(PROP_CUSTOMERDRIVER_QUEUE_MULTIPLIER);
	}

	public int getMinQuantityReplenish() {
		return getProperty(PROP_MIN_QUANTITY_REPLENISH);
	}

	public int getMaxQuantityReplenish() {
		return getProperty(PROP_MAX_QUANTITY_REPLENISH);
	}

	public int getHotnessMultiplierQuantityReplenish() {
		return getProperty(PROP_HOTNESS_MULTIPLER_QUANTITY_REPLENISH);
	}

	public int getMinProductPriceInCents() {
		return getProperty(PROP_MIN_PRODUCT_PRICE_IN_CENTS);
	}

	public int getMaxProductPriceInCents() {
		return getProperty(PROP_MAX_PRODUCT_PRICE_IN_CENTS);
	}

	public int getMinProductNameChars() {
		return getProperty(PROP_MIN_PRODUCT_NAME_CHARS);
	}

	public int getMaxProductNameChars() {
		return getProperty(PROP_MAX_PRODUCT_NAME_CHARS);
	}

	public int getMinAddressStreetChars() {
		return getProperty(PROP_MIN_ADDRESS_STREET_CHARS);
	}

	public int getMaxAddressStreetChars() {
		return getProperty(PROP_MAX_ADDRESS_STREET_CHARS);
	}

	public int getMinAddressCityChars() {
		return getProperty(PROP_MIN_ADDRESS_CITY_CHARS);
	}

	public int getMaxAddressCityChars() {
		return getProperty(PROP_MAX_ADDRESS_CITY_CHARS);
	}

	public int getMinAddressStateChars() {
		return getProperty(PROP_MIN_ADDRESS_STATE_CHARS);
	}

	public int getMaxAddressStateChars() {
		return getProperty(PROP_MAX_ADDRESS_STATE_CHARS);
	}

	public int getMinAddressZipChars() {
		return getProperty(PROP_MIN_ADDRESS_ZIP_CHARS);
	}

	public int getMaxAddressZipChars() {
		return getProperty(PROP_MAX_ADDRESS_ZIP_CHARS);
	}

	public int getMinAddressCountryChars() {
		return getProperty(PROP_MIN_ADDRESS_COUNTRY_CHARS);
	}

	public int getMaxAddressCountryChars() {
		return getProperty(PROP_MAX_ADDRESS_COUNTRY_CHARS);
	}

	public int getMinCreditCardCompanyChars() {
		return getProperty(PROP_MIN_CREDIT_CARD_COMPANY_CHARS);
	}

	public int getMaxCreditCardCompanyChars() {
		return getProperty(PROP_MAX_CREDIT_CARD_COMPANY_CHARS);
	}

	public int getMinCustomerNameChars() {
		return getProperty(PROP_MIN_CUSTOMER_NAME_CHARS);
	}

	public int getMaxCustomerNameChars() {
		return getProperty(PROP_MAX_CUSTOMER_NAME_CHARS);
	}

	/**
	 * Returns the stored value only if the property is set somewhere in the chain. Otherwise it
	 * computes round(ln(groups^3)) / 100. For 1 group, ln 1 = 0 gives 0.0. For 4 groups, ln 64 ≈
	 * 4.16 rounds to 4, giving 0.04. For 10 groups, ln 1000 ≈ 6.91 rounds to 7, giving 0.07.
	 */
	public float getRemoteCustomerShare() {
		if (getAllSetProperties(true).contains(PROP_REMOTE_CUSTOMER_SHARE)) {
			return getProperty(PROP_REMOTE_CUSTOMER_SHARE);
		}
		return Math.round(Math.log(Math.pow(getNumberOfGroups(), 3))) / 100f;
	}

	public int getCustomerHotnessUpperBound() {
		return getProperty(PROP_CUSTOMER_HOTNESS_UPPER_BOUND);
	}

	public int getCustomerCacheSize() {
		return getProperty(PROP_CUSTOMER_CACHE_SIZE);
	}

	public int getMinSupermarketNameChars() {
		return getProperty(PROP_MIN_SM_NAME_CHARS);
	}

	public int getMaxSupermarketNameChars() {
		return getProperty(PROP_MAX_SM_NAME_CHARS);
	}

	public BigDecimal getInitialCreditCardLimit() {
		// Treats the stored int as the unscaled value with scale 2, so the default 10000000
		// becomes 100000.00.
		return BigDecimal.valueOf(getProperty(PROP_INITIAL_CREDITCARD_LIMIT), 2);
	}

	public int getHQAccumulatedReceiptsPurgeThreshold() {
		return getProperty(PROP_HQ_ACCUMULATED_RECEIPTS_PURGE_THRESHOLD);
	}

	public boolean isBackendProfilingEnabled() {
		return getProperty(PROP_PROFILING_BACKEND);
	}

	public boolean isInterconnectProfilingEnabled() {
		return getProperty(PROP_PROFILING_IC);
	}

	public boolean isTxInjectorProfilingEnabled() {
		return getProperty(PROP_PROFILING_TXINJECTOR);
	}

	public int getConnectivityClientConnectionPoolSize() {
		return getProperty(PROP_CONNECTIVITY_CLIENT_POOL_SIZE);
	}

	public boolean isProfilePrintEnabled() {
		return getProperty(PROP_PROFILING_PRINT);
	}

	public long getRandomSeed() {
		return getProperty(PROP_RAND_SEED);
	}

	public boolean isMessageBufferEnabledFor(String name) {
		return getProperty(PROP_MESSAGEBUFFER_ENABLED, name);
	}

	public Level getLogLevel() {
		return getProperty(PROP_LOG_LEVEL);
	}


	public boolean isICloggingEnabled() {
		// True for FINE and more verbose levels. FINE is 500 in java.util.logging, so FINE, FINER,
		// FINEST and ALL qualify, while INFO (800) does not.
		return getLogLevel().intValue() <= Level.FINE.intValue();
	}

	public long getControllerPollInterval() {
		return getProperty(PROP_CONTROLLER_POLL);
	}

	public int getMinPurchaseSize() {
		return getProperty(PROP_MIN_PURCHASE_SIZE);
	}

	public int getMaxPurchaseSize() {
		return getProperty(PROP_MAX_PURCHASE_SIZE);
	}

	public int getMaxQuantityNumber() {
		return getProperty(PROP_MAX_QUANTITY_NUMBER);
	}

	public boolean isFair(String name) {
		return getProperty(PROP_FAIRNESS, name);
	}

	public boolean isPrintDefaultsEnabled() {
		return getProperty(PROP_PROPERTIES_PRINT_DEFAULTS);
	}

	public long getMinDiscountDelay() {
		return getProperty(PROP_DISCOUNT_DELAY_MIN);
	}

	public long getMaxDiscountDelay() {
		return getProperty(PROP_DISCOUNT_DELAY_MAX);
	}

	public int getMinDiscountBasicQty() {
		return getProperty(PROP_DISCOUNT_BASIC_QTY_MIN);
	}

	public int getMaxDiscountBasicQty() {
		return getProperty(PROP_DISCOUNT_BASIC_QTY_MAX);
	}

	public long getMinCouponExpiration() {
		return getProperty(PROP_COUPON_EXPIRATION_MIN);
	}

	public long getMaxCouponExpiration() {
		return getProperty(PROP_COUPON_EXPIRATION_MAX);
	}

	public int getMinGenericCouponPercent() {
		return getProperty(PROP_COUPON_GENERIC_PERCENT_MIN);
	}

	public int getMaxGenericCouponPercent() {
		return getProperty(PROP_COUPON_GENERIC_PERCENT_MAX);
	}

	public int getMinSpecificCouponPercent() {
		return getProperty(PROP_COUPON_SPECIFIC_PERCENT_MIN);
	}

	public int getMaxSpecificCouponPercent() {
		return getProperty(PROP_COUPON_SPECIFIC_PERCENT_MAX);
	}

	public int getSpecificCouponIssueCountPercent() {
		return getProperty(PROP_COUPON_ISSUE_COUNT_PERCENT);
	}

	public int getSpecificCouponIssueThresholdPercent() {
		return getProperty(PROP_COUPON_ISSUE_THRESHOLD_PERCENT);
	}

	public int getGenericCouponIssueThreshold() {
		return getProperty(PROP_COUPON_ISSUE_THRESHOLD);
	}

	public int getNumberOfCategories() {
		return getProperty(PROP_CATEGORY_COUNT);
	}

	public int getCategoriesPerProduct() {
		return getProperty(PROP_CATEGORY_PER_PRODUCT);
	}

	public AdvertisementAgentType getAdvertisementAgentType() {
		return getProperty(PROP_ADVERTISEMENT_AGENT_TYPE);
	}

	public long getMinAdvertisementDelay() {
		return getProperty(PROP_ADVERTISEMENT_DELAY_MIN);
	}

	public long getMaxAdvertisementDelay() {
		return getProperty(PROP_ADVERTISEMENT_DELAY_MAX);
	}

	public int getMinAdvertisementBasicQty() {
		return getProperty(PROP_ADVERTISEMENT_BASIC_QTY_MIN);
	}

	public int getMaxAdvertisementBasicQty() {
		return getProperty(PROP_ADVERTISEMENT_BASIC_QTY_MAX);
	}

	public int getAdvertisementCustomerSize() {
		return getProperty(PROP_ADVERTISEMENT_CUSTOMER_SIZE);
	}

	public int getAdvertisementQueueSize() {
		return getProperty(PROP_ADVERTISEMENT_QUEUE_SIZE);
	}

	public int getDiscountQueueSize() {
		return getProperty(PROP_DISCOUNT_QUEUE_SIZE);
	}

	public int getHotnessInitMax() {
		return getProperty(PROP_HOTNESS_INIT_MAX);
	}

	public int getHotnessDiscount() {
		return getProperty(PROP_HOTNESS_DISCOUNT);
	}

	public int getHotnessAdvertisement() {
		return getProperty(PROP_HOTNESS_ADVERTISEMENT);
	}

	public int getHotnessCoupon() {
		return getProperty(PROP_HOTNESS_COUPON);
	}

	public int getInstallmentPaymentPercent() {
		return getProperty(PROP_INSTALLMENT_PAYMENT_PERCENT);
	}

	public int getNumberOfInstallmentVoidsToProcess() {
		return getProperty(PROP_INSTALLMENT_VOIDS_SIZE);
	}

	public int getStorePurchasePercent() {
		return getProperty(PROP_STORE_PURCHASE_PERCENT);
	}

	public int getOnlinePurchasePercent() {
		return getProperty(PROP_ONLINE_PURCHASE_PERCENT);
	}

	public int getInventoryValuePercent() {
		return getProperty(PROP_INVENTORY_VALUE_PERCENT);
	}

	public int getInstallmentPurchasePercent() {
		return getProperty(PROP_INSTALLMENT_PURCHASE_PERCENT);
	}

	public int getInstallmentFeeInCents() {
		return getProperty(PROP_INSTALLMENT_FEE_IN_CENTS);
	}

	public long getInstallmentPurchasePaymentDriverDelay() {
		return getProperty(PROP_INSTALLMENT_PURCHASE_PAYMENTDRIVER_DELAY);
	}

	public long getInstallmentPurchaseVoidDriverDelay() {
		return getProperty(PROP_INSTALLMENT_PURCHASE_VOIDDRIVER_DELAY);
	}

	public int getProductReturnPercent() {
		return getProperty(PROP_PRODUCT_RETURN_PERCENT);
	}


	public long getOnlineInstorePickupProcessingGeneratorDelay() {
		return getProperty(PROP_ONLINE_INSTOREPICKUP_PROCESSING_GENERATOR_DELAY);
	}

	public long getOnlineShippingOrderProcessingGeneratorDelay() {
		return getProperty(PROP_ONLINE_SHIPPINGORDER_PROCESSING_GENERATOR_DELAY);
	}

	public int getReviewScoreBucketSize() {
		return getProperty(PROP_CUSTOMER_REVIEW_SCORE_BUCKET_SIZE);
	}

	public int getOnlinePurchaseSameSM() {
		return getProperty(PROP_ONLINEPURCHASE_SAME_SM);
	}

	public int getOnlinePurchaseSameHQ() {
		return getProperty(PROP_ONLINEPURCHASE_SAME_HQ);
	}

	public int getCustomerRatingPercent() {
		return getProperty(PROP_CUSTOMER_RATING_PERCENT);
	}

	public int getOnlinePurchaseOtherHQ() {
		return getProperty(PROP_ONLINEPURCHASE_OTHER_HQ);
	}

	public boolean getOnlinePurchaseOnlyLocal() {
		return getProperty(PROP_ONLINEPURCHASE_ONLY_LOCAL);
	}

	public int getOnlinePurchaseInStorePickup() {
		return getProperty(PROP_ONLINEPURCHASE_INSTORE_PICKUP);
	}

	public int getShippingCompanyCount() {
		return getProperty(PROP_ONLINEPURCHASE_SHIPPING_COMPANIES_SIZE);
	}

	public int getEditItemCount() {
		return getProperty(PROP_EDIT_ITEM_COUNT);
	}


	public int getMaxCustomerScoreBuckets() {
		return getProperty(PROP_MAX_CUSTOMER_SCORE_BUCKETS);
	}

	public int getMaxDataMiningResults() {
		return getProperty(PROP_MAX_DM_RESULTS);
	}

	public int getAssociativityOfCategoryPercent() {
		return getProperty(PROP_ASSOCIATIVITY_OF_CATEGORY_PERCENT);
	}

	public int getAssociativityOfProductPercent() {
		return getProperty(PROP_ASSOCIATIVITY_OF_PRODUCT_PERCENT);
	}

	public int getCustomerBuyingBehaviorPercent() {
		return getProperty(PROP_CUSTOMER_BUYING_BEHAVIOR_PERCENT);
	}

	public int getBusinessReportPercent() {
		return getProperty(PROP_BUSINESS_REPORT_PERCENT);
	}

	public int getNumberOfReceiptsForDataMining() {
		return getProperty(PROP_RECEIPTS_FOR_DM);
	}

	public int getNumberOfInvoicesForDataMining() {
		return getProperty(PROP_INVOICES_FOR_DM);
	}

	public int getDataMiningHottestCount(String type) {
		return getProperty(PROP_DM_HOTTEST_COUNT, type);
	}

	public int getDataMiningLeastPopularProductsCount() {
		return getProperty(PROP_DM_LEAST_POPULAR_PRODUCTS_COUNT);
	}

	public int getDataMiningTopReplenishedProductsCount() {
		return getProperty(PROP_DM_TOP_REPLENISHED_PRODUCTS_COUNT);
	}

	public int getBusinessReportRequestGeneratorDelay() {
		return getProperty(PROP_DM_BUSINESS_REPORT_REQUEST_DELAY);
	}

	public int getSieveIRDecider_MinBatchSize() {
		return getProperty(PROP_IRDECIDER_SIEVE_MIN_BATCH);
	}

	public int getSieveIRDecider_MaxBatchSize() {
		return getProperty(PROP_IRDECIDER_SIEVE_MAX_BATCH);
	}

	public int getSieveIRDecider_MinBatches() {
		return getProperty(PROP_IRDECIDER_SIEVE_MIN_BATCHES);
	}

	public int getSieveIRDecider_MaxBatches() {
		return getProperty(PROP_IRDECIDER_SIEVE_MAX_BATCHES);
	}

	public SeedAgentType getSeedAgentType() {
		return getProperty(PROP_SEEDAGENT_TYPE);
	}

	public int getOrederQuantityThreshold() {
		return getProperty(PROP_ORDER_QUANTITY_THRESHOLD);
	}

	public int getPassedScanPercent() {
		return getProperty(PROP_PASSED_SCAN_PERCENT);
	}

	/**
	 * Compares the flattened effective values. Instances with different parent arrangements but
	 * the same resolved settings are equal, yet a property explicitly set to its default still
	 * differs from one left unset. Both maps are rebuilt on every call.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		JbbProperties that = (JbbProperties) o;

		if (!getPropValues().equals(that.getPropValues())) return false;

		return true;
	}

	/**
	 * Hashes the same flattened map that equals compares, so equal instances get equal hashes. The
	 * map is rebuilt on each call.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(getPropValues());
	}

	public CounterType getCounterType() {
		return getProperty(PROP_COUNTER_TYPE);
	}

	public int getThreadHashCounterCapBound() {
		return getProperty(PROP_THREAD_HASH_COUNTER_CAP_BOUND);
	}

	public int getMapReducerPoolSize() {
		return getProperty(PROP_MAPREDUCER_POOL_SIZE);
	}

	/**
	 * Lets callers tell an explicit pool size from the processor-count default. Presence anywhere
	 * in the chain counts, even with a null value.
	 */
	public boolean isMapReducerPoolSizeSet() {
		return getAllSetProperties(true).contains(PROP_MAPREDUCER_POOL_SIZE);
	}

	public int getInterconnectTimersPoolSize() {
		return getProperty(PROP_INTERCONNECT_TIMERS_POOL_SIZE);
	}

	public int getControllerMaxIRinitialStep() {
		return getProperty(PROP_MAXIR_INITIAL_STEP);
	}

	public int getMaxBarcodesPerScore() {
		return getProperty(PROP_MAX_BARCODES_PER_SCORE);
	}

	/**
	 * The heartbeat values are stored as Integer milliseconds and widened to long here and in
	 * getHeartbeatThreshold.
	 */
	public long getHeartbeatPeriod() {
		return getProperty(PROP_HEARTBEAT_PERIOD);
	}

	public long getHeartbeatThreshold() {
		return getProperty(PROP_HEARTBEAT_THRESHOLD);
	}

	public SamplingBufferType getSamplingBufferType() {
		return getProperty(PROP_SAMPLINGBUFFER_TYPE);
	}

	public QueueType getUnboundedBlockingQueueType() {
		return getProperty(PROP_QUEUE_UNBOUNDED_TYPE);
	}

	public QueueType getBoundedBlockingQueueType() {
		return getProperty(PROP_QUEUE_BOUNDED_TYPE);
	}

	public QueueType getDelayQueueType() {
		return getProperty(PROP_QUEUE_DELAY_TYPE);
	}

	public int getQueueStripeCount() {
		return getProperty(PROP_QUEUE_STRIPES);
	}

	public int getControllerMaxRetriesPerLevel() {
		return getProperty(PROP_RTCURVE_RETRIES_PER_LEVEL);
	}

	public float getRTcurveAccuracy() {
		return getProperty(PROP_RTCURVE_ACCURACY);
	}

	public SpecRandomType getDriverRandomType() {
		return getProperty(PROP_DRIVER_RANDOMTYPE);
	}

	public int getDriverProbeWorkers() {
		return getProperty(PROP_DRIVER_PROBE_WORKERS);
	}

	public float getDriverProbeWorkersMultiplier() {
		return getProperty(PROP_DRIVER_PROBE_WORKERS_MULTIPLIER);
	}

	public long getDriverUpdateTokenInterval() {
		return getProperty(PROP_DRIVER_UPDATE_TOKEN_INTERVAL);
	}

	/**
	 * Returns nanoseconds, like the min and max think-time getters below.
	 */
	public long getDriverThinktimeAverage() {
		return getProperty(PROP_DRIVER_THINKTIME_AVG);
	}

	public long getDriverThinktimeMin() {
		return getProperty(PROP_DRIVER_THINKTIME_MIN);
	}

	public long getDriverThinktimeMax() {
		return getProperty(PROP_DRIVER_THINKTIME_MAX);
	}

	public TransportType getSnapshotMarshaller() {
		return getProperty(PROP_SNAPSHOTS_MARSHALLER);
	}

	public boolean isSnapshotsEnabled() {
		return getProperty(PROP_SNAPSHOTS_ENABLED);
	}

	public boolean isReplenishPercentEnabled() {
		return getProperty(PROP_SM_REPLENISH_PERCENT_ENABLED);
	}

	public int getReplenishLocalPercent() {
		return getProperty(PROP_SM_REPLENISH_LOCAL_PERCENT);
	}

	public boolean isDriverUsingPrepared() {
		return getProperty(PROP_DRIVER_USE_PREPARED);
	}

	public boolean isAllowSkipNonCriticalFailure() {
		return getProperty(PROP_DRIVER_SKIP_NON_CRITICAL_FAILURE);
	}

	public boolean isJCETransportPooled() {
		return getProperty(PROP_TRANSPORT_POOLED_JCE);
	}

	public boolean isJAXBTransportPooled() {
		return getProperty(PROP_TRANSPORT_POOLED_JAXB);
	}

	public boolean isFJPcompensate() {
		return getProperty(PROP_FORKJOIN_COMPENSATE);
	}

	public int getMaxTiers() {
		return getProperty(PROP_MAX_TIERS);
	}

	public int getMessageTier() {
		return getProperty(PROP_MESSAGE_TIER);
	}

	public boolean doPreRunTesting() {
		return getProperty(PROP_PRERUN_TEST);
	}

	public boolean doPostRunTesting() {
		return getProperty(PROP_POSTRUN_TEST);
	}

	public double getControllerMaxIRMultiplier() {
		return getProperty(PROP_CONTROLLER_MAXIR_MULTIPLIER);
	}

	public long getMessageBufferDrainPeriod() {
		return getProperty(PROP_MESSAGEBUFFER_PERIOD);
	}

	public int getMessageBufferDrainTier() {
		return getProperty(PROP_MESSAGEBUFFER_TIER);
	}

	public int getControllerHandshakePeriod() {
		return getProperty(PROP_CONTROLLER_HANDSHAKE_PERIOD);
	}

	public int getControllerHandshakeTimeout() {
		return getProperty(PROP_CONTROLLER_HANDSHAKE_TIMEOUT);
	}

	public int getControllerMaxIRIterations() {
		return getProperty(PROP_CONTROLLER_MAXIR_ITERATIONS);
	}

	public int getControllerMaxFailedPoints() {
		return getProperty(PROP_CONTROLLER_MAX_FAILED_POINTS);
	}

	public int getControllerRetriesOverall() {
		return getProperty(PROP_CONTROLLER_RETRIES_OVERALL);
	}

	public boolean getControllerAllSamples() {
		return getProperty(PROP_CONTROLLER_RTCURVE_ALL_SAMPLES);
	}

	public ResponseTimeProcessType getResponseTimeProcessor() {
		return getProperty(PROP_RESPONSE_TIME_PROCESSOR);
	}

	public int getResamplesPerSec() {
		return getProperty(PROP_RESAMPLES_PER_SEC);
	}

	public int getConnectTimeout() {
		return getProperty(PROP_CONNECTIVITY_CONNECT_TIMEOUT);
	}

	public int getReadTimeout() {
		return getProperty(PROP_CONNECTIVITY_READ_TIMEOUT);
	}

	public int getWriteTimeout() {
		return getProperty(PROP_CONNECTIVITY_WRITE_TIMEOUT);
	}

	public int getControllerRampupSteps() {
		return getProperty(PROP_CONTROLLER_RAMPUP_STEPS);
	}

	public Launcher.RunCategory getRunCategory() {
		return getProperty(PROP_RUN_CATEGORY);
	}

	/**
	 * Writes the map directly, which bypasses the read-only check that setPropValue would apply to
	 * the run category.
	 */
	public void setRunCategory(Launcher.RunCategory runCategory) {
		propValues.put(PROP_RUN_CATEGORY, runCategory);
	}

	public boolean isKitValidationSkipped() {
		return getProperty(PROP_SKIP_VALIDATION_KIT);
	}

	public void setKitValidationSkipped(boolean value) {
		// Writes the read-only kit-validation flag directly, for the same reason as
		// setRunCategory.
		propValues.put(PROP_SKIP_VALIDATION_KIT, value);
	}

	public int getDriversSampleBufferSize() {
		return getProperty(PROP_DRIVER_SAMPLEBUFFER_SIZE);
	}

	public String getDataWriterProvider() {
		return getProperty(PROP_DATA_WRITER_PROVIDER);
	}

	/**
	 * 10 * 1000 = 10000 ms. Although it is declared after the methods, it is still initialized
	 * before the static block below reads it, because static initializers run in textual order.
	 */
	private static final Property<Integer> PROP_HEARTBEAT_PERIOD =
			PositiveIntProperty.createProperty("specjbb.heartbeat.period",
					10 * (int) TimeUnit.SECONDS.toMillis(1),
					EnumSet.of(GLOBAL, USER_SETTABLE));

	/**
	 * The default is ten times the period's default, 100000 ms, computed once at class load.
	 * Configuring a different period does not move this threshold. This field must stay below
	 * PROP_HEARTBEAT_PERIOD, or that field would still be null when this line runs.
	 */
	private static final Property<Integer> PROP_HEARTBEAT_THRESHOLD =
			PositiveIntProperty.createProperty("specjbb.heartbeat.threshold",
					10 * PROP_HEARTBEAT_PERIOD.getDefault(),
					EnumSet.of(GLOBAL, USER_SETTABLE));

	private static final Property<TransportType> PROP_SNAPSHOTS_MARSHALLER =
			EnumProperty.createProperty("specjbb.snapshots.marshaller", TransportType.SERIALIZED,
					EnumSet.of(CTRL_INDEPENDENT));

	private static final Property<Boolean> PROP_SNAPSHOTS_ENABLED =
			BooleanProperty.createProperty("specjbb.snapshots.enabled", true);

	private static final Property<Boolean> PROP_SM_REPLENISH_PERCENT_ENABLED =
			BooleanProperty.createProperty("specjbb.sm.replenish.percent.enabled", true);

	/**
	 * Range 0..100 with default 95. It is read by getReplenishLocalPercent;
	 * isReplenishPercentEnabled comes from the separate boolean above.
	 */
	private static final Property<Integer> PROP_SM_REPLENISH_LOCAL_PERCENT =
			RangeIntProperty.createProperty("specjbb.sm.replenish.localPercent", 95, 0, 100);

	private static final Property<Integer> PROP_MAX_TIERS =
			PositiveIntProperty.createProperty("specjbb.maxTiers", 3,
					EnumSet.of(GLOBAL, USER_SETTABLE_EXPLAIN));

	/**
	 * Non-negative with default 3, the same as the default for PROP_MAX_TIERS.
	 */
	private static final Property<Integer> PROP_MESSAGE_TIER =
			NonNegativeIntProperty.createProperty("specjbb.comm.messageOnTier", 3);

	private static final Property<Integer> PROP_CONTROLLER_MAXIR_ITERATIONS =
			PositiveIntProperty.createProperty("specjbb.controller.maxir.iterations", 1,
					EnumSet.of(GLOBAL));

	private static final Property<Integer> PROP_CONTROLLER_MAX_FAILED_POINTS =
			PositiveIntProperty.createProperty("specjbb.controller.maxir.maxFailedPoints", 3,
					EnumSet.of(GLOBAL, USER_SETTABLE));

	private static final Property<ResponseTimeProcessType> PROP_RESPONSE_TIME_PROCESSOR =
			EnumProperty.createProperty("specjbb.rtProcess.processor", ResponseTimeProcessType.SCHEDULED_RT_RAW,
					EnumSet.of(GLOBAL));

	/**
	 * 10 * 1000 = 10000, returned by getResamplesPerSec.
	 */
	private static final Property<Integer> PROP_RESAMPLES_PER_SEC =
			PositiveIntProperty.createProperty("specjbb.rtProcess.samplesPerSec", 10 * 1000,
					EnumSet.of(GLOBAL));

	private final static PositiveIntProperty PROP_INTERCONNECT_TIMERS_POOL_SIZE =
			PositiveIntProperty.createProperty("specjbb.interconnect.timers.pool.size",
					Runtime.getRuntime().availableProcessors(), EnumSet.of(CTRL_INDEPENDENT));

	private final static PositiveIntProperty PROP_MAPREDUCER_POOL_SIZE =
			PositiveIntProperty.createProperty("specjbb.mapreducer.pool.size",
					Runtime.getRuntime().availableProcessors(), EnumSet.of(GLOBAL, USER_SETTABLE));

	private final static Property<Boolean> PROP_TIME_SERVER = BooleanProperty.createProperty("specjbb.time.server", false,
			EnumSet.of(GLOBAL, USER_SETTABLE));

	/**
	 * The check interval is 10000 ms, and the maximum offset below is 10 minutes = 600000 ms.
	 */
	private final static Property<Integer> PROP_TIME_CHECK_INTERVAL = PositiveIntProperty.createProperty("specjbb.time.check.interval",
			(int) TimeUnit.SECONDS.toMillis(10), EnumSet.of(GLOBAL));

	private final static Property<Integer> PROP_TIME_OFFSET_MAX = PositiveIntProperty.createProperty("specjbb.time.offset.max",
			(int) TimeUnit.MINUTES.toMillis(10), EnumSet.of(GLOBAL));

	public boolean useTimeServer() {
		return getProperty(PROP_TIME_SERVER);
	}

	public int getTimeCheckInterval() {
		return getProperty(PROP_TIME_CHECK_INTERVAL);
	}

	public int getTimeOffsetMax() {
		return getProperty(PROP_TIME_OFFSET_MAX);
	}

	/**
	 * Per-instance storage. Each property maps to its parsed value, or for a per-entity property
	 * to a map from entity name to value. The reference is final but the contents change through
	 * the setters.
	 */
	private final Map<Property<?>, Object> propValues;
	/**
	 * Null unless setParent was called. Lookups fall back through it when this map has no value.
	 */
	private JbbProperties parent;
	/**
	 * Starts null; the first getInstance call creates it, and reset and setInstance replace it.
	 */
	private static volatile JbbProperties INSTANCE;

	// Registers every static Property field by name; runs after all property fields are initialized.
	static {
		// Builds propDefs by reflection over this class's own declared fields. It keeps static
		// fields whose type is Property or a subtype and registers each under its getName(). A
		// Property field placed below this block would still be null here and be skipped by the
		// null check, leaving its name unknown to setPropValue.
		propDefs = new HashMap<>();

		// getDeclaredFields includes private fields, and reading them from inside the declaring
		// class passes the reflective access check.
		for (Field propField : JbbProperties.class.getDeclaredFields()) {
			try {
				if (Property.class.isAssignableFrom(propField.getType()) &&
						Modifier.isStatic(propField.getModifiers())) {
					Property<?> propertyObj = (Property<?>) propField.get(null);
					if (propertyObj != null) {
						// Two definitions with the same name would overwrite each other here.
						// Whichever getDeclaredFields returns later would win.
						propDefs.put(propertyObj.getName(), propertyObj);
					}
				}
			} catch (IllegalAccessException ignored) {

			}

		}
	}

	/**
	 * A read-only view over the registry. It reflects the map rather than copying it, and the map
	 * is filled only once, during class initialization.
	 */
	public static Map<String, Property<?>> getPropDefs() {
		return Collections.unmodifiableMap(propDefs);
	}
}
