/*
 * Injects transactions into targets at a requested rate and reports what happened to a performance
 * collector. Service tasks are registered once with their own delays; mixed targets are registered
 * with weights. Each adjustIR call splits the rate across targets by weight and rebuilds that
 * target's tasks: probes that send one timed request, saturate batches, probe helpers, and a token
 * populate task. Probes spend tokens from a per-target counter that the populate task swaps out at
 * a fixed rate. Tokens left unspent move to a missed pool, which helpers spend a batch at a time.
 * A one-permit semaphore keeps rate changes from overlapping.
 */
package org.dordetix.jbb.infra.txinjector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dordetix.jbb.core.Measurable;
import org.dordetix.jbb.core.collections.HashMultiSet;
import org.dordetix.jbb.core.collections.MultiSet;
import org.dordetix.jbb.core.comm.AbstractConnectionClient;
import org.dordetix.jbb.core.comm.PreparedBatch;
import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.core.scheduler.DelayType;
import org.dordetix.jbb.core.scheduler.ScheduledTask;
import org.dordetix.jbb.core.scheduler.Scheduler;
import org.dordetix.jbb.core.scheduler.SchedulerFactory;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.core.tx.response.PartialOkResponse;
import org.dordetix.jbb.infra.TxInjectorPerformanceData;
import org.dordetix.jbb.infra.txinjector.irdecider.IRDecider;
import org.dordetix.jbb.infra.txinjector.irdecider.IRDeciderFactory;
import org.dordetix.jbb.util.JbbProperties;
import org.dordetix.jbb.util.random.NotRandom;
import org.dordetix.jbb.util.random.SpecRandom;
import org.dordetix.jbb.util.random.SpecRandomFactory;
import org.dordetix.jbb.util.random.SpecRandomType;

/**
 * Drives transactions
 */
public class Driver extends AbstractConnectionClient implements Measurable {
    /**
     * Service, probe and saturate schedulers come from the caller; the token scheduler is always
     * created here from the driver name.
     */
    private final Scheduler schedulerService;
    private final Scheduler schedulerProbe;
    private final Scheduler schedulerSaturate;
    private final Scheduler schedulerTokenGenerator;

    /**
     * Target equality uses only the target name and generator, so a second registerMixed for the
     * same pair keeps the first entry and its weight.
     */
    private final Set<Target> targets;

    /**
     * serviceTasks is filled only by registerService and never cleared here; the other three lists
     * are emptied and rebuilt on every rate change.
     */
    private final List<ScheduledTask> serviceTasks;
    private final List<ScheduledTask> probeTasks;
    private final List<ScheduledTask> saturateTasks;
    private final List<ScheduledTask> tokenTasks;

    private final TxInjectorPerfromanceDataCollector performanceData;

    /**
     * Splits a request count into batch sizes; used for both probe helpers and saturate tasks.
     */
    private IRDecider decider;

    /**
     * One permit, so concurrent adjustIR calls run one after another.
     */
    private Semaphore guard = new Semaphore(1);

    private static final Logger logger = Logger.getLogger("org.dordetix.jbb.driver");

    //Metric values for purpose debug logging
    private double probeThroughput;
    /**
     * Summed request rates (per second) of registered tasks, used only for the log line in
     * innerSetIR.
     */
    private double saturateThroughput;
    private double serviceThroughput;

    /**
     * Service tasks are enabled or disabled only when the rate crosses zero; this flag stops
     * repeated enable or disable calls.
     */
    private volatile boolean servicesEnabled;

    /**
     * Milliseconds between token refills; innerSetIR converts it to seconds.
     */
    private final long tokenUpdateInterval;

    /**
     * probeWorkers times this multiplier, rounded, gives the number of elementary probe workers
     * spread over all targets.
     */
    private final float elementaryWorkersMultiplier;

    private final int probeWorkers;

    /**
     * Average think time sets how many requests per second one task produces; min and max bound
     * the random delay window in register.
     */
    private final long thinkTimeAvgNsec;
    private final long thinkTimeMinNsec;
    private final long thinkTimeMaxNsec;

    private final SpecRandomType randomType;

    /**
     * When true and the generator allows it, each task prepares its request once at construction
     * and resends the prepared copy.
     */
    private boolean usingPrepared;

    /**
     * Only controls whether submit errors are logged; tasks run either way.
     */
    private volatile boolean isStarted;

    /**
     * When true, an ErrorResponse is counted as a non-critical failure instead of a failure.
     */
    private final boolean allowNonCriticalFail;

    /**
     * Reads every tuning value once from the JbbProperties singleton; no targets or tasks exist
     * until registerService, registerMixed and adjustIR are called.
     */
    public Driver(final String name,
                  final Scheduler schedulerService,
                  final Scheduler schedulerProbe,
                  final Scheduler schedulerSaturate,
                  final IRDecider decider,
                  final TxInjectorPerfromanceDataCollector performanceData) {
        super(name + ".Driver");
        this.schedulerService = schedulerService;
        this.schedulerProbe = schedulerProbe;
        this.schedulerSaturate = schedulerSaturate;
        this.schedulerTokenGenerator = SchedulerFactory.getScheduler(name, "tokens");
        this.decider = decider;
        this.isStarted = false;

        // Backed by a ConcurrentHashMap so targets can be added while another thread iterates the
        // set.
        targets = Collections.newSetFromMap(new ConcurrentHashMap<Target, Boolean>());

        serviceTasks = new ArrayList<>();
        saturateTasks = new ArrayList<>();
        probeTasks = new ArrayList<>();
        tokenTasks = new ArrayList<>();

        servicesEnabled = false;

        randomType = JbbProperties.getInstance().getDriverRandomType();

        probeWorkers = JbbProperties.getInstance().getCustomerDriverThreads("probe");
        elementaryWorkersMultiplier = JbbProperties.getInstance().getDriverProbeWorkersMultiplier();

        thinkTimeAvgNsec = JbbProperties.getInstance().getDriverThinktimeAverage();
        thinkTimeMinNsec = JbbProperties.getInstance().getDriverThinktimeMin();
        thinkTimeMaxNsec = JbbProperties.getInstance().getDriverThinktimeMax();

        usingPrepared = JbbProperties.getInstance().isDriverUsingPrepared();

        tokenUpdateInterval = JbbProperties.getInstance().getDriverUpdateTokenInterval();

        this.performanceData = performanceData;
        this.allowNonCriticalFail = JbbProperties.getInstance().isAllowSkipNonCriticalFailure();
    }

    /**
     * Uses per-name schedulers for service, probe and saturate and the factory's default decider.
     */
    public Driver(final String name,
                  final TxInjectorPerfromanceDataCollector performanceData) {
        this(name,
                SchedulerFactory.getScheduler(name, "service"),
                SchedulerFactory.getScheduler(name, "probe"),
                SchedulerFactory.getScheduler(name, "saturate"),
                IRDeciderFactory.getIRDecider(),
                performanceData);
    }

    public void registerService(final String target,
                                final ServiceRequestGenerator generator,
                                final SpecRandom random,
                                final DelayType delayType) {
        final ServiceTask task = new ServiceTask(target, generator);
        serviceTasks.add(task);
        // Rate is one second divided by the mean delay in nanoseconds; for example a mean of
        // 200,000,000 ns adds 5 req/s.
        serviceThroughput += TimeUnit.SECONDS.toNanos(1) * 1.0 / random.getMean();
        schedulerService.register(task, random, delayType);
    }

    /**
     * Targets with weight zero or below are dropped, so every stored weight is positive.
     */
    public void registerMixed(final String target,
                              final MixedRequestGenerator generator,
                              final int weight) {
        if (weight > 0) {
            final Target newTarget = new Target(target, generator, weight);
            targets.add(newTarget);
        }
    }

    /**
     * Only sets the flag; tasks are scheduled by adjustIR, not here.
     */
    public void start() {
        isStarted = true;
    }

    /**
     * Builds the request-type mix from target weights, e.g. weights 3 on type A and 1 on type B
     * give A 0.75 and B 0.25. Targets with the same type add up. Capacity is elementary workers
     * times the per-worker rate: 10 probe workers with multiplier 1.5 and a 500,000,000 ns think
     * time give 15 × 2 = 30. With no targets the collector is left untouched.
     */
    public void updatePerformanceCollector() {
        double totalReqWeight = 0;
        MultiSet<BusinessRequestName> reqWeight = new HashMultiSet<>();

        for (final Target target : targets) {
            final int weight = target.getWeight();
            totalReqWeight += weight;
            reqWeight.add(target.getGenerator().getRequestType(), weight);
        }
        if (totalReqWeight > 0) {
            final Map<BusinessRequestName, Double> mix = new HashMap<>();
            for (final BusinessRequestName name : reqWeight.elementSet()) {
                mix.put(name, reqWeight.count(name) / totalReqWeight);
            }

            performanceData.ensureCapacity(mix,
                    Math.round(probeWorkers * elementaryWorkersMultiplier) *
                            (int) (TimeUnit.SECONDS.toNanos(1) * 1.0 / thinkTimeAvgNsec),
                    JbbProperties.getInstance().getMaxIterationDurationInSec()
            );
        }

    }

    /**
     * Clears the flag before shutting down all four schedulers, so errors from requests still in
     * flight are no longer logged.
     */
    public void stop() {
        isStarted = false;
        schedulerService.shutdown();
        schedulerProbe.shutdown();
        schedulerSaturate.shutdown();
        schedulerTokenGenerator.shutdown();
    }

    /**
     * Any Throwable from innerSetIR is logged and swallowed, and the permit is always released in
     * finally.
     */
    public void adjustIR(final float IR) {
        guard.acquireUninterruptibly();
        try {
            //Special care must be taken so that various scheduler does not drop registered tasks
            //- It must be guaranteed that tasks are scheduled in the scheduler BEFORE the scheduler is enabled
            //- If scheduler is to be disabled, the disable must occur AFTER the unregistration is performed
            innerSetIR(IR);
        } catch (Throwable e) {
            //do not propagate exception at run-time. Can be fatal ex, so always log
            logger.log(Level.WARNING, "Exception while setting IR", e);
        } finally {
            guard.release();
        }
    }

    private void innerSetIR(final float IR) {
        // Requests per second one task makes at the average think time, truncated to int; a
        // 10,000,000 ns average gives 100.
        final int minWorkerIR = (int) (TimeUnit.SECONDS.toNanos(1) * 1.0 / thinkTimeAvgNsec);

        float totalThroughput = IR;

        //Reset all scheduler except service
        //Prepare new tasks for probe and saturate (service already set earlier and updated only once)

        //Unregister all scheduled tasks
        for (final ScheduledTask task : tokenTasks) {
            // Every old token, saturate and probe task is removed from its scheduler before the
            // lists are cleared, so none keeps firing untracked.
            schedulerTokenGenerator.remove(task);
        }
        for (final ScheduledTask task : saturateTasks) {
            schedulerSaturate.remove(task);
        }
        for (final ScheduledTask task : probeTasks) {
            schedulerProbe.remove(task);
        }
        tokenTasks.clear();
        saturateTasks.clear();
        probeTasks.clear();

        // An IR of exactly zero turns services off; any other value turns them on.
        if (IR == 0) {
            if (servicesEnabled) {
                for (final ScheduledTask task : serviceTasks) {
                    schedulerService.disable(task);
                }
                servicesEnabled = false;
            }
        } else {
            if (!servicesEnabled) {
                for (final ScheduledTask task : serviceTasks) {
                    schedulerService.enable(task);
                }
                servicesEnabled = true;
            }
        }

        schedulerProbe.zap();
        schedulerSaturate.zap();

        // Reset because registerProbe and registerSaturate add to these totals.
        probeThroughput = 0;
        saturateThroughput = 0;

        //Update probe count for each client at each TxI
        final int elementaryWorkers = Math.round(probeWorkers * elementaryWorkersMultiplier);
        // Zero or negative rates leave probe, saturate and token schedulers with no tasks.
        if (totalThroughput > 0) {
            float totalWeight = 0;
            // Weights are all positive, so totalWeight is non-zero whenever the loop below runs.
            for (final Target target : targets) {
                totalWeight += (float) target.getWeight();
            }
            for (final Target target : targets) {
                // Share of the rate for this target; IR 1000 over weights 3 and 1 gives 750 and
                // 250.
                final float targetWeight = (target.getWeight()) / totalWeight;
                float targetThroughput = totalThroughput * targetWeight;
                int probeRequests = 0;

                // At least one worker per target; 15 elementary workers at weight 0.25 gives
                // round(3.75) = 4.
                final int elementaryTargetWorkers = Math.max(1, Math.round((float) elementaryWorkers * targetWeight));

                //Register elementary probe workers for each target
                for (int i = 0; i < elementaryTargetWorkers; ++i) {
                    // Each probe uses up minWorkerIR of the target's rate. With 250 and
                    // minWorkerIR 100, two probes fit (250 → 150 → 50) and the third stops at 50.
                    if (minWorkerIR > targetThroughput) {
                        break; //not enough throughput for probes
                    }
                    registerProbe(target, thinkTimeAvgNsec);
                    targetThroughput -= minWorkerIR;
                    probeRequests++;
                }

                //If there are probe tasks created, introduce new batching helper tasks supporting probes
                if (probeRequests > 0) {
                    // Helpers of these batch sizes spend the target's missed tokens, so probe
                    // requests that found no token can still be sent.
                    final List<Integer> batchSizes = decider.decide(probeRequests);
                    for (final Integer batchSize : batchSizes) {
                        if (batchSize > 0) {
                            registerProbeHelper(target, thinkTimeAvgNsec, batchSize);
                        }
                    }
                }

                //register workers with batches determined by IRDecide
                if (minWorkerIR <= targetThroughput) {
                    // Whole worker rates left after probes; 350 remaining at 100 gives 3. Only
                    // positive batch sizes reduce targetThroughput, by minWorkerIR per request.
                    int requestsForSaturate = (int) Math.floor(targetThroughput / minWorkerIR);
                    final List<Integer> batchSizes = decider.decide(requestsForSaturate);
                    for (final Integer batchSize : batchSizes) {
                        if (batchSize > 0) {
                            registerSaturate(target, thinkTimeAvgNsec, batchSize);
                            targetThroughput -= minWorkerIR * batchSize;
                        }
                    }
                }

                //register probe for any remaining part. If we already established
                //other probes, this synchronizes them.
                if (targetThroughput > 0) {
                    // Any leftover rate gets one probe timed to match it; 50 req/s gives a wait of
                    // 20,000,000 ns.
                    long waitNsec = Math.round(TimeUnit.SECONDS.toNanos(1) * 1.0 / targetThroughput);
                    registerProbe(target, waitNsec);
                    //register 1 extra entity to make sure the probe has opportunity to find request
                    registerProbeHelper(target, thinkTimeAvgNsec, 1);
                }

                // Adds back the elementary probes' share, so the token rate covers every probe on
                // this target; e.g. 50 + 2 × 100 = 250.
                targetThroughput += (float) (probeRequests * minWorkerIR);
                //Register token injector
                final double avgTokenDelay = (double) TimeUnit.MILLISECONDS.toNanos(tokenUpdateInterval) /
                        TimeUnit.SECONDS.toNanos(1);
                // Tokens per refill, rounded up: ceil(250 × 0.1) = 25.
                final int irPerInjector = (int) Math.ceil(targetThroughput * avgTokenDelay);
                // Delay recomputed from the rounded-up count so refills match the probe rate: 1e9
                // × 25 / 250 = 100,000,000 ns.
                final long delay = Math.round(TimeUnit.SECONDS.toNanos(1) * ((double) irPerInjector / targetThroughput));
                final TokenPopulateTask populateTask = new TokenPopulateTask(target, irPerInjector);
                schedulerTokenGenerator.register(populateTask, new NotRandom(delay), DelayType.RATE);
                tokenTasks.add(populateTask);
                // Preloads a full refill so probes can fire before the populate task first runs.
                target.getTokenCounter().set(new AtomicInteger(irPerInjector));
            }
        }
        // New tasks are enabled only after all are registered, so none is dropped by the
        // scheduler.
        for (final ScheduledTask task : probeTasks) {
            schedulerProbe.enable(task);
        }
        for (final ScheduledTask task : saturateTasks) {
            schedulerSaturate.enable(task);
        }

        logger.info(String.format("IR = %.0f (probe) + %.0f (saturate) + %.0f (service) = %.0f reqs/sec",
                probeThroughput, saturateThroughput, serviceThroughput,
                probeThroughput + saturateThroughput + serviceThroughput));
        logger.info(String.format("targets = %d, probes = %d, saturates = %d",
                targets.size(), probeTasks.size(), saturateTasks.size()));
        // Token tasks are enabled last, after the probes that spend the tokens.
        for (final ScheduledTask task : tokenTasks) {
            schedulerTokenGenerator.enable(task);
        }
    }


    /**
     * Adds the task to its list and registers it at a fixed rate with a random delay around
     * waitNsec. Below the max think time, the configured min and max are used. Otherwise the
     * window is shifted to keep the same offsets: with min 5 ms, avg 10 ms, max 15 ms and wait 20
     * ms, it becomes 15 to 25 ms. Returns size × 1e9 / waitNsec, e.g. a batch of 3 every 10 ms
     * gives 300 req/s.
     */
    private double register(Scheduler scheduler, List<ScheduledTask> container,
                            ScheduledTask task, long waitNsec, int size) {
        container.add(task);
        long min = (waitNsec < thinkTimeMaxNsec) ?
                thinkTimeMinNsec :
                waitNsec - (thinkTimeAvgNsec - thinkTimeMinNsec);

        long max = (waitNsec < thinkTimeMaxNsec) ?
                thinkTimeMaxNsec :
                waitNsec + (thinkTimeMaxNsec - thinkTimeAvgNsec);

        scheduler.register(task,
                SpecRandomFactory.getRandom(randomType, waitNsec, min, max),
                DelayType.RATE);
        return size * TimeUnit.SECONDS.toNanos(1) * 1.0 / waitNsec;
    }

    private void registerProbe(final Target target,
                               final long waitNsec) {
        probeThroughput += register(schedulerProbe, probeTasks,
                new ProbeTask(target), waitNsec, 1);
    }

    private void registerSaturate(final Target target,
                                  final long waitNsec,
                                  final int batchSize) {
        saturateThroughput += register(schedulerSaturate, saturateTasks,
                new SaturateTask(target, batchSize), waitNsec, batchSize);
    }

    private void registerProbeHelper(final Target target,
                                     final long waitNsec,
                                     final int batchSize) {
        // The returned rate is not added to any total, so helpers are left out of the logged IR.
        register(schedulerSaturate, saturateTasks,
                new ProbeHelperTask(target, batchSize), waitNsec, batchSize);
    }

    public TxInjectorPerformanceData pollPerformanceData(final boolean purgeRT, final boolean requestRT) {
        return performanceData.get(purgeRT, requestRT);
    }

    @Override
    public void instrument(final Probe probe) {
    }

    @Override
    public void sample() {
    }

    /**
     * Check then subtract. If another thread took tokens between the two steps and the result goes
     * negative, the count is added back and acquisition fails. For example, counter 1 and two
     * callers: both pass the check, one ends at 0, the other at −1 and restores 0.
     */
    private boolean acquireTokens(AtomicInteger counter, int count) {
        if (counter.get() >= count) {
            if (counter.addAndGet(-count) < 0) {
                counter.addAndGet(count);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Sends one request per run after taking a token, and records response time from the moment
     * the run was scheduled.
     */
    private class ProbeTask implements ScheduledTask {
        private final Target target;
        private final MixedRequestGenerator generator;
        private final PreparedBatch preparedId;
        private final Request preparedRequest;

        public ProbeTask(final Target target) {
            this.target = target;
            generator = target.getGenerator();

            if (generator.canUsePrepared() && usingPrepared) {
                preparedRequest = generator.acquireProbeRequest();
                preparedId = getLink().prepareRequest(target.getTarget(), 0, preparedRequest);
            } else {
                preparedRequest = null;
                preparedId = null;
            }
        }

        @Override
        public void cleanup() {

        }

        @Override
        public Runnable getRunTask() {
            // Time and token counter are captured when the run is created, so queue wait counts in
            // the response time. A run that starts after the populate task has zeroed this counter
            // finds no token.
            final long scheduledAt = System.nanoTime();
            AtomicInteger tokens = target.getTokenCounter().get();
            return new Runnable() {
                @Override
                public void run() {
                    // No token means nothing is sent; the wait is recorded as a discarded response
                    // time.
                    if (!acquireTokens(tokens, 1)) {
                        performanceData.addDiscardedRT(generator.getRequestType(), scheduledAt, System.nanoTime());
                    } else {
                        Request request;
                        final long submittedAt = System.nanoTime();
                        Response response;
                        if (preparedId != null) {
                            request = preparedRequest;
                            response = getLink().sendPreparedRequest(preparedId);
                        } else {
                            request = generator.acquireProbeRequest();
                            response = getLink().sendRequest(target.getTarget(), 0, request);
                        }
                        final long responseReceivedAt = System.nanoTime();
                        // The generator decides success; only successes record a response time.
                        // Partial responses are counted apart from failures.
                        if (generator.releaseProbeRequest(request, response)) {
                            performanceData.addRT(generator.getRequestType(), scheduledAt, submittedAt, responseReceivedAt);
                            performanceData.successByProbe(generator.getRequestType());
                        } else if (response instanceof PartialOkResponse) {
                            performanceData.partial(generator.getRequestType(), 1L);
                        } else {
                            if (isStarted) {
                                logger.info("Submit Error for " + request + " : " + response);
                            }
                            if (allowNonCriticalFail && response instanceof ErrorResponse) {
                                performanceData.nonCriticalFail(generator.getRequestType(), 1);
                            } else {
                                performanceData.failed(generator.getRequestType(), 1);
                            }
                        }
                    }
                }
            };
        }
    }

    /**
     * Sends one service request per run and records only failures; successes are not reported to
     * the collector.
     */
    private class ServiceTask implements ScheduledTask, Runnable {
        private final String target;
        private final ServiceRequestGenerator generator;
        private final Request preparedRequest;
        private final PreparedBatch preparedId;

        public ServiceTask(String target,
                           ServiceRequestGenerator generator) {
            this.target = target;
            this.generator = generator;

            if (generator.canUsePrepared() && usingPrepared) {
                preparedRequest = generator.acquireRequest();
                preparedId = getLink().prepareRequest(target, 0, preparedRequest);
            } else {
                preparedRequest = null;
                preparedId = null;
            }
        }



        @Override
        public void run() {
            Request request;
            Response response;
            if (preparedId != null) {
                request = preparedRequest;
                response = getLink().sendPreparedRequest(preparedId);
            } else {
                request = generator.acquireRequest();
                response = getLink().sendRequest(target, 0, request);
            }

            if (!generator.releaseRequest(request, response)) {
                if (allowNonCriticalFail && response instanceof ErrorResponse) {
                    performanceData.nonCriticalFail(generator.getType(), 1);
                } else {
                    performanceData.failed(generator.getType(), 1);
                }
            }
        }

        @Override
        public void cleanup() {
            // Finalization responses go to releaseRequest, but its result is ignored and not
            // recorded.
            final List<Request> finalizationRequests = generator.getFinalizationRequests();
            for (Request request : finalizationRequests) {
                final Response response = getLink().sendRequest(target, 0, request);
                generator.releaseRequest(request, response);
            }
        }

        @Override
        public Runnable getRunTask() {
            return this;
        }
    }

    /**
     * Can represent both batching saturate task and a task dedicated for helping an instance of probe.
     */
    public class SaturateTask implements ScheduledTask, Runnable {
        protected final Target target;
        private final List<Request> requests;
        private final MixedRequestGenerator generator;
        private final PreparedBatch preparedId;
        protected final int batchSize;

        public SaturateTask(final Target target, final int batchSize) {
            this.target = target;
            this.batchSize = batchSize;

            generator = target.getGenerator();

            final List<Request> batchRequests = new ArrayList<>();
            for (int c = 0; c < batchSize; ++c) {
                batchRequests.add(generator.acquireSaturateRequest());
            }
            if (generator.canUsePrepared() && usingPrepared) {
                preparedId = getLink().prepareRequests(target.getTarget(), 0, batchRequests);
                requests = null;
            } else {
                preparedId = null;
                requests = batchRequests;
            }
        }

        @Override
        //Send batches of saturate requests
        //submit immediately one batch
        public void run() {
            final List<Response> responses;
            if (preparedId != null) {
                responses = getLink().sendPreparedRequests(preparedId);
            } else {
                responses = getLink().sendRequest(target.getTarget(), 0, requests);
            }
	        int success = 0;
	        int failed = 0;
	        boolean nonCriticalFail = false;
            for (final Response response : responses) {
                if (response instanceof OkResponse) {
		            success++;
                } else {
	                if (isStarted) {
		                logger.info("Submit Error for " + generator.getRequestType() + " : " + response);
	                }
                    // Non-critical errors only set a flag, so a batch counts at most one however
                    // many ErrorResponses it holds; failed is reported even when zero.
                    if(allowNonCriticalFail && response instanceof ErrorResponse) {
                        nonCriticalFail = true;
                    } else {
		                failed++;
                    }
                }
            }
	        performanceData.successBySaturates(generator.getRequestType(), success);
	        performanceData.failed(generator.getRequestType(), failed);
            if(nonCriticalFail) {
                performanceData.nonCriticalFail(generator.getRequestType(), 1);
            }
        }

        @Override
        public void cleanup() {
        }

        @Override
        public Runnable getRunTask() {
            return this;
        }
    }

    /**
     * The class is used only as a probe helper task, requests are exercised conditionally based whether
     * the we can acquire tokens first
     */
    public class ProbeHelperTask extends SaturateTask {
        public ProbeHelperTask(Target target, int batchSize) {
            super(target, batchSize);
        }

        @Override
        public void run() {
            if (acquireTokens(target.getMissedTokens(), batchSize)) {
                super.run();
            }
        }
    }

    /**
     * Equality and hash use the name and generator only; weight and token state are ignored.
     */
    private static class Target {
        private final String target;
        private final MixedRequestGenerator generator;
        private final int weight;
        /**
         * Only the populate task adds to this and only helpers take from it; nothing here resets
         * it, so tokens carry over across rate changes.
         */
        private final AtomicInteger missedTokens;
        /**
         * The reference lets the populate task swap in a whole new counter at once while probes
         * keep the counter they already read.
         */
        private final AtomicReference<AtomicInteger> tokens;

        public Target(String target, MixedRequestGenerator generator, int weight) {
            this.target = target;
            this.generator = generator;
            this.weight = weight;
            this.missedTokens = new AtomicInteger();
            this.tokens = new AtomicReference<>(new AtomicInteger());
        }

        public MixedRequestGenerator getGenerator() {
            return generator;
        }

        public String getTarget() {
            return target;
        }

        public int getWeight() {
            return weight;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Target target1 = (Target) o;

            if (generator != null ? !generator.equals(target1.generator) : target1.generator != null) {
                return false;
            }
            return !(target != null ? !target.equals(target1.target) : target1.target != null);

        }

        @Override
        public int hashCode() {
            return Objects.hash(target, generator);
        }

        @Override
        public String toString() {
            return "Target{" +
                    "target='" + target + '\'' +
                    ", weight=" + weight +
                    ", generator=" + generator +
                    '}';
        }

        public AtomicReference<AtomicInteger> getTokenCounter() {
            return tokens;
        }

        public AtomicInteger getMissedTokens() {
            return missedTokens;
        }
    }

    /**
     * Each run installs a fresh counter holding increment tokens and moves whatever the old
     * counter still held into the missed pool; e.g. increment 25 with 20 spent moves 5.
     */
    public static class TokenPopulateTask implements ScheduledTask, Runnable {
        private final Target target;
        private final int increment;

        public TokenPopulateTask(final Target target, int increment) {
            this.target = target;
            this.increment = increment;
        }

        @Override
        public void run() {
            final AtomicInteger probeTokens = target.getTokenCounter().getAndSet(new AtomicInteger(increment));
            final int count = probeTokens.getAndSet(0);
            if(count > 0) {
                target.getMissedTokens().addAndGet(count);
            }
        }

        @Override
        public void cleanup() {}

        @Override
        public Runnable getRunTask() {
            return this;
        }
    }
}
