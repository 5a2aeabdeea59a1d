/*
 * Drives a multi-JVM benchmark run from one controller thread. Agents attach through
 * handle(Request), which fills the shared group map and agent-name sets under a lock and wakes the
 * handshake wait. After that, doRun validates the groups, pushes properties, moves agents through
 * Init, Running, Stopped and Terminated states, and leaves the measurement plan to runScenario in
 * a subclass. Fan-out calls go through parallelDo to the MapReducer, and the results are written
 * to the binary run-data log. Cleanup in run() shuts agents down, drains transferred logs and
 * releases the latch that waitFor blocks on.
 */
package org.dordetix.jbb.infra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dordetix.jbb.Launcher;
import org.dordetix.jbb.core.Conventions;
import org.dordetix.jbb.core.ResetMode;
import org.dordetix.jbb.core.Topology;
import org.dordetix.jbb.core.comm.AbstractConnectionClient;
import org.dordetix.jbb.core.comm.Message;
import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.mapreduce.Actor;
import org.dordetix.jbb.core.mapreduce.MapReducer;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.core.probe.ProbeFactory;
import org.dordetix.jbb.core.probe.ProfileMode;
import org.dordetix.jbb.core.threadpools.SpecThreadFactory;
import org.dordetix.jbb.core.threadpools.ThreadUtils;
import org.dordetix.jbb.core.time.StopWatch;
import org.dordetix.jbb.core.time.TimeFactory;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.infra.heartbeat.HeartbeatWatchdog;
import org.dordetix.jbb.infra.request.AttachRequest;
import org.dordetix.jbb.infra.request.DefaultParametersRequest;
import org.dordetix.jbb.infra.request.ParametersSetRequest;
import org.dordetix.jbb.infra.request.PerformanceInfoRequest;
import org.dordetix.jbb.infra.request.PingRequest;
import org.dordetix.jbb.infra.request.ProfileModeRequest;
import org.dordetix.jbb.infra.request.ShutdownRequest;
import org.dordetix.jbb.infra.request.SnapshotCommitRequest;
import org.dordetix.jbb.infra.request.SnapshotPurgeRequest;
import org.dordetix.jbb.infra.request.SnapshotRequest;
import org.dordetix.jbb.infra.request.StateChangeRequest;
import org.dordetix.jbb.infra.request.StatsRequest;
import org.dordetix.jbb.infra.request.StatsResetRequest;
import org.dordetix.jbb.infra.request.TimeRequest;
import org.dordetix.jbb.infra.request.TimeServerAttachRequest;
import org.dordetix.jbb.infra.response.AgentPropertiesResponse;
import org.dordetix.jbb.infra.response.BackendPerformanceInfoResponse;
import org.dordetix.jbb.infra.response.NoPerformanceInfoResponse;
import org.dordetix.jbb.infra.response.SnapshotResponse;
import org.dordetix.jbb.infra.response.StatsResponse;
import org.dordetix.jbb.infra.response.TimeResponse;
import org.dordetix.jbb.infra.response.TxInjectorPerformanceInfoResponse;
import org.dordetix.jbb.infra.seed.SeedAgent;
import org.dordetix.jbb.infra.seed.SeedAgentFactory;
import org.dordetix.jbb.infra.snapshot.SnapshotInfo;
import org.dordetix.jbb.infra.states.InitState;
import org.dordetix.jbb.infra.states.RunningState;
import org.dordetix.jbb.infra.states.State;
import org.dordetix.jbb.infra.states.StoppedState;
import org.dordetix.jbb.infra.states.TerminatedState;
import org.dordetix.jbb.infra.txinjector.BusinessRequestName;
import org.dordetix.jbb.infra.validation.ValidationLevel;
import org.dordetix.jbb.infra.validation.ValidationManager;
import org.dordetix.jbb.infra.validation.ValidationReport;
import org.dordetix.jbb.infra.validation.ValidationResult;
import org.dordetix.jbb.reporter.RunDataWriter;
import org.dordetix.jbb.reporter.data.DataWriterFactory;
import org.dordetix.jbb.util.JbbProperties;
import org.dordetix.jbb.util.JbbPropertiesParser;
import org.dordetix.jbb.util.StreamUtil;

/**
 * Subclasses provide only runScenario and build it from runIteration, doRampup, doValidation and
 * doReconfigure. Those helpers expect doRun to have already completed the handshake, doInit and
 * validation-manager setup.
 */
public abstract class AbstractController extends AbstractConnectionClient implements Controller {

    protected static final Logger logger = Logger.getLogger("org.dordetix.jbb.controller");

    /**
     * Guards the group lists, the agent-name sets and the time-server flag while attach requests
     * arrive on other threads. getRegisteredGroupsInfo takes the same lock, so it never iterates a
     * list that is being appended to.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Counted down once, at the very end of run()'s finally block, so waitFor returns only after
     * agents are shut down, logs are drained and the run-data writer is closed.
     */
    private final CountDownLatch terminateLatch = new CountDownLatch(1);
    private final MapReducer mapReducer = new MapReducer();
    /**
     * Fixed in the constructor from a unique name under the run-data directory, and printed,
     * logged and returned by getRunDataFileName.
     */
    private final String runDataFileName;

    /**
     * Per-TxInjector minimum injection rate. runIteration multiplies it by the number of attached
     * TxInjectors to get the floor for any positive IR.
     */
    protected static final int MIN_IR = JbbProperties.getInstance().getControllerMinIR();
    /**
     * Number of groups that must attach before isComplete can report true, read once at
     * construction.
     */
    private int groupCount;
    /**
     * Agent names, as built by Conventions.getAgentName, are added by handle(Request) as JVMs
     * attach. agents is the union of txInjectors and backends and is the target of most fan-out
     * calls.
     */
    protected final Set<String> txInjectors;
    protected final Set<String> backends;
    protected final Set<String> agents;
    /**
     * Last state sent to each agent by moveToState. It is written before the request goes out, so
     * it holds the requested state even when the agent rejects it.
     */
    protected final ConcurrentMap<String, State> requestedStates;

    /**
     * Group ID to Group, created on first attach by getGroup, capped at the configured group
     * count, and read by validation, progress printing and isComplete.
     */
    private ConcurrentMap<String, Group> groupMap;
    protected ProfileMode profilingMode;
    protected RunDataWriter runDataWriter;
    /**
     * Single-thread scheduler for periodic queryStats polling. doInit replaces it, and doTerminate
     * and run()'s finally stop it.
     */
    private ScheduledThreadPoolExecutor executor;

    /**
     * Started in the constructor and never reset. Its elapsed nanoseconds stamp performance data,
     * profile records and time checks, so all records share one timeline.
     */
    private StopWatch controllerTime;
    /**
     * Recreated by every doInit. runIteration's failure path asks it whether a heartbeat failure
     * caused the exception.
     */
    private HeartbeatWatchdog heartbeatWatchdog;
    protected final boolean skipValidation;
    protected final boolean isAggressiveValidation;
    private ValidationManager validationManager;
    /**
     * When set, settling may be seeded with samples from a previous status, and the steady phase
     * stops purging response-time data.
     */
    private final boolean isGrabSamples;
    /**
     * Length of one measurement window. It is the sleep between polls, the ProgressBar step and
     * the divisor in window-count formulas, so it must be positive.
     */
    private final int windowDelayMsecs;

    /**
     * True only for non-distributed run categories with the time-server property set. doRun warns
     * when the property is set for a distributed run.
     */
    protected final boolean useTimeServer;
    private final String timeServer;

    protected TimeCheckTask timeCheckTask;

    /**
     * Set once by the time-server attach handler under the lock. It is volatile because the
     * handshake loop and run()'s cleanup read it without the lock.
     */
    private volatile boolean isTimeServerConnected;
    /**
     * Raised by TimeCheckTask just before it interrupts the controller thread, so run() can tell
     * that interrupt from any other.
     */
    private volatile boolean isInterruptedByTimeCheckTask;
    /**
     * Monitor that the handshake loop waits on. Each successful attach notifies it, so the loop
     * rechecks isComplete without waiting out the full period.
     */
    private final Object handshakeWatcher = new Object();

    /**
     * Properties last applied by doReconfigure. A new IR triggers re-initialisation only when its
     * seed-agent properties differ from these.
     */
    private JbbProperties configuredProps;

    /**
     * Reads all settings from the global JbbProperties and starts the controller clock. It also
     * creates the run-data writer, so a failure to reserve a log file stops construction with an
     * IllegalStateException.
     */
    public AbstractController() {
        super(Conventions.getControllerLabel());
        this.skipValidation = JbbProperties.getInstance().getSkipValidation();
        this.isAggressiveValidation = JbbProperties.getInstance().getAggressiveValidation();
        this.controllerTime = TimeFactory.getStopwatch();
        this.controllerTime.start();
        try {
            String prefix = Conventions.getRunDataFileNameTemplate(JbbProperties.getInstance().getRunCategory());
            // Upper bound handed to generateUniqueFileName for how many candidate names it may try
            // under the run-data directory.
            final int nameAttempts = 100000;
            this.runDataFileName = StreamUtil.generateUniqueFileName(JbbProperties.getInstance().getRunDataDir(), prefix, nameAttempts).toString();
            DataWriterFactory factory = new DataWriterFactory();
            this.runDataWriter = new RunDataWriter(factory.newDataWriter(runDataFileName, 1));
        } catch (IOException ex) {
            // The controller cannot record anything without its log, so the checked exception is
            // turned into an unchecked one and the object is never built.
            throw new IllegalStateException("Cannot create binary log file", ex);
        }
        this.groupCount = JbbProperties.getInstance().getNumberOfGroups();
        this.txInjectors = new HashSet<String>();
        this.backends = new HashSet<String>();
        this.agents = new HashSet<String>();
        this.groupMap = new ConcurrentHashMap<String, Group>();
        this.requestedStates = new ConcurrentHashMap<String, State>();
        this.isGrabSamples = JbbProperties.getInstance().getControllerAllSamples();
        // The poll interval is a long property, narrowed here to int for the window arithmetic.
        this.windowDelayMsecs = (int) JbbProperties.getInstance().getControllerPollInterval();
        this.useTimeServer = !JbbProperties.getInstance().getRunCategory().isDistributed() && JbbProperties.getInstance().useTimeServer();
        this.timeServer = Conventions.getTimeServerName();
    }

    /**
     * Controller thread body, started by open(). The writer must be open before the transfer agent
     * is registered, because the agent is given the writer to store incoming agent logs.
     */
    @Override
    public void run() {
        TransferLogsReceiverAgent transferAgent = null;
        try {
            try {
                runDataWriter.open(this);
            } catch (IOException ex) {
                throw new ControllerException(ex);
            }
            // Registered on the link before doRun so that logs agents send during shutdown have a
            // receiver.
            transferAgent = new TransferLogsReceiverAgent(getName(), runDataWriter);
            getLink().register(transferAgent);
            transferAgent.open();
            doRun();
        } catch (InterruptedException e) {
            Screen.println("");
            Screen.println("Stop the run due to the unexpected error: " + e.getMessage());
            Screen.println("");
            // A TimeCheckTask failure sets the flag before interrupting, so here the interrupt is
            // treated as fatal. terminateAbruptly throws, the finally block still runs, and then
            // the exception leaves run().
            if (this.isInterruptedByTimeCheckTask) {
                logger.log(Level.SEVERE, "Terminating", e);
                terminateAbruptly();
            } else {
                logger.log(Level.SEVERE, "Interrupted", e);
                // Restores the interrupt flag that catching InterruptedException cleared, so the
                // thread's owner can still see it.
                Thread.currentThread().interrupt();
            }
        } catch (ControllerException e) {
            Screen.println("");
            Screen.println("Stop the run due to the unexpected error: " + e.getMessage());
            Screen.println("");
            logger.log(Level.SEVERE, "Terminating", e);
            terminateAbruptly();
        } finally {
            try {
                // Runs on every exit path, including failed handshakes with an empty agent set. A
                // failure to reach some agents is only logged so that the rest of the cleanup
                // still happens.
                parallelDo(agents, new Actor<String, Object>() {
                    @Override
                    public Object act(String input) throws Exception {
                        send(input, new ShutdownRequest());
                        return null;
                    }
                });
            } catch (ControllerException e) {
                logger.log(Level.WARNING, "Unable to shutdown agents", e);
            }
            // The time server gets a shutdown request only if it attached; otherwise there is no
            // registered peer to send to.
            if (this.useTimeServer && this.isTimeServerConnected) {
                try {
                    send(this.timeServer, new ShutdownRequest());
                } catch (ControllerException e) {
                    logger.log(Level.WARNING, "Unable to shutdown " + this.timeServer, e);
                }
            }
            if (this.heartbeatWatchdog != null) {
                this.heartbeatWatchdog.shutdown();
            }
            // Stops periodic stats polling before the writer is closed, so no queryStats call
            // writes into a closed log.
            ThreadUtils.terminatePool(executor);
            // await transfer agent
            if (transferAgent != null) {
                Set<String> waitLogsFrom = new HashSet<String>();
                // Agent logs are awaited only for non-composite runs, and the time server's only
                // if it attached. await blocks until each listed sender has delivered, and the
                // writer is closed only after that.
                if (!JbbProperties.getInstance().getRunCategory().isComposite()) {
                    waitLogsFrom.addAll(agents);
                }

                if (this.useTimeServer && this.isTimeServerConnected) {
                    waitLogsFrom.add(timeServer);
                }

                transferAgent.await(waitLogsFrom);
                transferAgent.close();
            }

            // Closed after the transfer agent finishes, so the last records from agents and the
            // time server are kept.
            runDataWriter.close();
            terminateLatch.countDown();
        }
    }

    /**
     * Fixed sequence: handshake, group validation and propagation, ping, default-property dump,
     * doInit, compliance validation, initial time check, then runScenario with the optional
     * time-check thread and a final non-forced doTerminate. Each fan-out throws
     * ControllerException on the first agent failure, which aborts the run into run()'s catch.
     */
    public void doRun() throws InterruptedException, ControllerException {
        Screen.println("Ladies and gentlemen, this is your Controller speaking.");
        Screen.println("We are delighted in having you for benchmark run today.");
        Screen.println("");
        logger.info("SPECjbb2015 v1.03 is opening now");
        /* Start */
        logger.info("Controller start");
        Screen.println("Binary log file is " + runDataFileName);
        Screen.println("");
        logger.info("Binary log file is " + runDataFileName);
        /* Initialization */
        logger.info("Controller initializing");
        logger.info("Initialized with " + groupCount + " group(s)"
                + (this.useTimeServer ? " and " + this.timeServer : ""));
        // useTimeServer is already false here for distributed runs, so this only tells the user
        // the setting was dropped.
        if (JbbProperties.getInstance().useTimeServer() && JbbProperties.getInstance().getRunCategory().isDistributed()) {
            logger.warning(this.timeServer + " is ignored for " + JbbProperties.getInstance().getRunCategory().getText() + " run");
            Screen.println("WARNING: " + this.timeServer + " is ignored for " + JbbProperties.getInstance().getRunCategory().getText() + " run");
            Screen.println();
        }
        /* Agent handshaking control loop */
        waitForAgentsConnection();
        logger.info("All JVMs are connected");
        // update pool parallelism now when we know number of agents
        // if it is set specially, do not change it
        if (!JbbProperties.getInstance().isMapReducerPoolSizeSet()) {
            // Parallelism is raised to at least one worker per agent. For example, a pool size of
            // 4 with 10 agents gives 10, so fan-outs to all agents do not queue. An explicitly
            // configured size is kept as it is.
            mapReducer.setParallelism(Math.max(JbbProperties.getInstance().getMapReducerPoolSize(), agents.size()));
        }

        // Validation throws before propagateGroupInfo, so a group missing supermarkets or
        // suppliers, or with several headquarters, never reaches the global properties.
        validateGroupInfo(); // we don't want to propagate invalid group info
        propagateGroupInfo(); // store group info in the properties

        /* Initial pings */
        logger.info("Pinging JVMs back");
        parallelDo(agents, new Actor<String, Object>() {

            @Override
            public Object act(String input) throws Exception {
                send(input, new PingRequest());
                return null;
            }
        });
        /* Run init */
        Screen.print("Initializing... ");
        runDataWriter.writeMark("benchmarkVersion", "1.03");
        runDataWriter.writeMark("benchmarkVersionDate", "Nov 14, 2019");
        // Collects each agent's defaults before any ParametersSetRequest changes them. The
        // controller's own defaults are added under the key "Controller" so the log holds one map
        // covering every JVM.
        Map<String, JbbProperties> agentDefaultPropertiesMap = parallelDo(agents, new Actor<String, JbbProperties>() {

            @Override
            public JbbProperties act(String agentName) throws Exception {
                Response response = getLink().sendRequest(agentName, 0, new DefaultParametersRequest());
                if (response instanceof AgentPropertiesResponse) {
                    return ((AgentPropertiesResponse) response).getParameters();
                } else {
                    throw new ControllerException(agentName + ": received wrong response: " + response);
                }
            }
        });
        agentDefaultPropertiesMap.put("Controller", JbbProperties.getDefault());
        logger.info("Default properties dumped in binary log");
        runDataWriter.write(agentDefaultPropertiesMap);

        // Do the initial start
        doInit();
        Screen.println("OK");
        Screen.println();

        /* VALIDATION */
        validationManager = new ValidationManager(getName(), agents, mapReducer);
        getLink().register(validationManager);
        Launcher.RunCategory category = JbbProperties.getInstance().getRunCategory();
        if (!category.isCompliant()) {
            logger.info("Run mode " + category + " is NOT COMPLIANT. Run will NOT be VALID.");
            Screen.println("Run mode " + category + " is NOT COMPLIANT. Run will NOT be VALID.");
            Screen.println();
        }

        // Skipping validation also skips the initial time-offset check below, since that check
        // sits in the else branch.
        if (skipValidation) {
            logger.warning("Skip validation. Run will NOT be VALID.");
            Screen.println("WARNING: Skip validation. Run will NOT be VALID.");
        } else {
            logger.info("Check whether properties are compliant");
            Screen.println("Check whether properties are compliant");
            // The report itself is not written here; doValidation writes it to the run data before
            // returning. Only the log and the screen get the compliance verdict.
            ValidationReport report = doValidation(ValidationLevel.COMPLIANCE, false);
            ValidationResult result = report.getResult();
            switch (result) {
                case FAILED: {
                    logger.warning("Property settings are NOT COMPLIANT.");
                    logger.warning(report.toString());
                    Screen.println(" WARNING: Property settings are NOT COMPLIANT.");
                    break;
                }
                case WARNING: {
                    logger.warning("Property settings are COMPLIANT, but some of them need explanation.");
                    logger.warning(report.toString());
                    Screen.println(" WARNING: Property settings are COMPLIANT, but some of them need explanation.");
                    break;
                }
                case PASSED: {
                    logger.info("Property settings are COMPLIANT.");
                    Screen.println(" Property settings are COMPLIANT.");
                    break;
                }
                default:
                    throw new ControllerException("Unknown validation result: " + result);
            }

            if (this.useTimeServer) {
                // Only the magnitude of the offset is recorded and compared. For example, an
                // offset of -250 ms against a 200 ms maximum is logged as 250 > 200 and flagged as
                // not valid, but the run continues.
                long initialOffset = Math.abs(checkTime().getOffset());
                runDataWriter.writeMark("absoluteInitialTimeOffset", Long.toString(initialOffset));
                long offsetMax = JbbProperties.getInstance().getTimeOffsetMax();
                if (initialOffset > offsetMax) {
                    logger.warning("Run will NOT be VALID. Absolute Controller time offset from "
                            + this.timeServer + " is " + initialOffset + " > " + JbbProperties.getInstance().getTimeOffsetMax() + " ms");
                    Screen.println();
                    Screen.println("WARNING: Run will NOT be VALID. Absolute Controller time offset from "
                            + this.timeServer + " is " + initialOffset + " > " + JbbProperties.getInstance().getTimeOffsetMax() + " ms");
                }
            }
        }
        Screen.println();

        // START TIME CHECK RUNNER IF NECESSARY
        Thread timeCheckRunner = null;
        if (this.useTimeServer) {
            // The task receives this thread so that, if a time check fails, it can interrupt the
            // controller wherever the scenario is blocked.
            timeCheckTask = new TimeCheckTask(Thread.currentThread());
            timeCheckRunner = new Thread(timeCheckTask);
            timeCheckRunner.start();
            Screen.println("Started periodical time check");
            Screen.println();
        }

        // The time-check thread is stopped and joined even when the scenario throws. The final
        // doTerminate(false) runs only if runScenario returns normally.
        try {
            runScenario();
        } finally {
            // STOP TIME CHECK RUNNER IF NECESSARY
            if (this.useTimeServer) {
                timeCheckTask.stop();
                timeCheckRunner.join();
            }
        }

        /* Finishing */
        doTerminate(false);
        logger.info("Run finished");
    }

    @Override
    public String getRunDataFileName() {
        return runDataFileName;
    }

    /**
     * Fetches the seed agent's properties for the requested IR. On a change it installs them
     * globally before the forced terminate and re-init, so doInit sends the new settings to the
     * agents. When nothing changed, the running system is left alone.
     */
    protected void doReconfigure(int ir) throws ControllerException, InterruptedException {
        final SeedAgent agent = SeedAgentFactory.getSeedAgent();
        JbbProperties newProps = agent.getPropertiesFor(ir);
        if (!newProps.equals(configuredProps)) {
            Screen.print("[reconfig ");
            JbbProperties.setInstance(newProps);
            doTerminate(true);
            GC.forceGC();
            doInit();
            Screen.print("] ");
            // Recorded only after doInit succeeds, so a failed re-init is retried the next time
            // this IR is requested.
            this.configuredProps = newProps;
        }
    }

    /**
     * Stops data gathering first. Unless force is set, it then drains load with an IR-0 iteration
     * run to quiescence. TxInjectors are moved to Terminated before backends so that no new
     * requests reach a backend that is being torn down. Requires a prior doInit, because the
     * heartbeat watchdog is dereferenced without a null check.
     */
    protected void doTerminate(boolean force) throws ControllerException, InterruptedException {
        logger.info("Ramping down and finishing");
        Screen.print("(term");
        // shutdown data gathering
        ThreadUtils.terminatePool(executor);
        //run 0 IR target RT to wrap it up
        if (!force) {
            // IR 0 with runToQuiescence makes settling pass only on quiescent windows. A 10%
            // average window with no minimum settle time means the phase ends as soon as the
            // quiescence condition holds.
            runIteration(IterationParams.get().ir(0).autoConfigure(false)
                    .minSettleDuration(0).runToQuiescence(true).averageSettleWindowPercent(10));
        }
        /* Finishing */
        logger.info("Finishing");
        parallelDo(txInjectors, new Actor<String, Object>() {
            @Override
            public Object act(String input) throws Exception {
                moveToState(input, new TerminatedState());
                return null;
            }
        });
        parallelDo(backends, new Actor<String, Object>() {
            @Override
            public Object act(String input) throws Exception {
                moveToState(input, new TerminatedState());
                return null;
            }
        });
        heartbeatWatchdog.shutdown();
        Screen.print(") ");
    }

    /**
     * Initializes the system
     *
     * @throws ControllerException
     */
    protected void doInit() throws ControllerException {
        // Called at start-up and after every forced terminate: on reconfiguration, restart and
        // failure recovery. It resends per-agent properties from the current JbbProperties,
        // replaces the heartbeat watchdog, moves every agent to InitState, reapplies the profiling
        // mode and restarts stats polling.
        Screen.print("(init");
        // Announce topology
        Topology topology = new Topology();
        logger.info("Requested topology is: " + topology);
        // Setup JVMs
        logger.info("Configuring JVM parameters");
        // Each agent gets its own property set from the parser and answers with the properties it
        // actually applied. Those answers, not the sent values, are dumped to the log.
        Map<String, JbbProperties> agentPropertiesMap = parallelDo(agents, new Actor<String, JbbProperties>() {

            @Override
            public JbbProperties act(String agentName) throws Exception {
                Response response = getLink().sendRequest(agentName, 0,
                        new ParametersSetRequest(JbbPropertiesParser.getInstance().getPropertiesForAgent(agentName)));
                if (response instanceof AgentPropertiesResponse) {
                    return ((AgentPropertiesResponse) response).getParameters();
                } else {
                    throw new ControllerException(agentName + ": received wrong response: " + response);
                }
            }
        });
        agentPropertiesMap.put("Controller", JbbProperties.getInstance());
        logger.info("Properties dumped in binary log");
        runDataWriter.write(agentPropertiesMap);

        // Enable Heartbeats
        logger.info("Enabling heartbeats");
        // Any previous watchdog is shut down before a new one is registered, so two watchdogs are
        // never active after a re-init.
        if (this.heartbeatWatchdog != null) {
            this.heartbeatWatchdog.shutdown();
        }
        this.heartbeatWatchdog = new HeartbeatWatchdog();
        getLink().register(this.heartbeatWatchdog);
        this.heartbeatWatchdog.start();

        // Initializing
        logger.info("Asking JVMs to initialize themselves");
        parallelDo(agents, new Actor<String, Object>() {

            @Override
            public Object act(String input) throws Exception {
                moveToState(input, new InitState());
                return null;
            }
        });
        Screen.print(") ");
        // Setup profiling
        setGlobalProfileMode(JbbProperties.getInstance().getProfilingMode());
        logger.info("Starting background stats gathering");
        // The old poller is stopped before the new one starts, so only one queryStats schedule
        // exists.
        if (executor != null) {
            ThreadUtils.terminatePool(executor);
        }
        executor = new ScheduledThreadPoolExecutor(1, SpecThreadFactory.newFactory("controller-periodic", true));
        // Polling starts immediately (initial delay 0) and repeats at the controller poll
        // interval.
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    queryStats();
                } catch (Throwable e) {
                    // Every Throwable is caught and logged at FINE because an exception escaping a
                    // scheduleAtFixedRate task would cancel all later runs of it.
                    logger.log(Level.FINE, "Non-fatal exception in queryStats()", e);
                }
            }
        }, 0, JbbProperties.getInstance().getControllerPollInterval(), TimeUnit.MILLISECONDS);

    }

    /**
     * Brings agents back from a stopped state after a snapshot or a validation: forced terminate,
     * re-init, then a silent IR-0 drain so the next iteration starts from an idle system.
     */
    protected void runRestart() throws ControllerException, InterruptedException {
        doTerminate(true);
        GC.forceGC();
        doInit();
        runIteration(IterationParams.get().ir(0).autoConfigure(false).minSettleDuration(0)
                .runToQuiescence(true).averageSettleWindowPercent(10).printStatus(false));
    }

    /**
     * Drains work at IR 0 for at least 5 seconds until windows report quiescence, then stops
     * TxInjectors before backends, leaving agents in StoppedState for snapshot or validation.
     */
    protected void runToQuiescence() throws ControllerException, InterruptedException {
        logger.info("Quiescencing...");
        Screen.print("(quiescence");
        runIteration(IterationParams.get().ir(0).autoConfigure(false).minSettleDuration(5 * 1000)
                .runToQuiescence(true).averageSettleWindowPercent(10).printStatus(false));
        Screen.print(") ");
        logger.info("Stopping TxInjectors");
        Screen.print("(stop TxI");

        parallelDo(txInjectors, new Actor<String, Object>() {
            @Override
            public Object act(String input) throws Exception {
                moveToState(input, new StoppedState());
                return null;
            }
        });
        Screen.print(") ");

        logger.info("Stopping Backends");
        Screen.print("(stop BE");
        parallelDo(backends, new Actor<String, Object>() {
            @Override
            public Object act(String input) throws Exception {
                moveToState(input, new StoppedState());
                return null;
            }
        });
        Screen.print(") ");
    }

    /**
     * Checks every group before failing, so each offending group and each reason (no supermarkets,
     * no suppliers, more than one headquarters) is logged in one pass. One ControllerException is
     * then thrown.
     */
    private void validateGroupInfo() throws ControllerException {
        boolean invalid = false;
        for (Group group : groupMap.values()) {
            if (!group.isValid()) {
                invalid = true;
                if (group.getTotalSMNum() == 0) {
                    logger.severe("Group " + group + " contains no supermarkets");
                }
                if (group.getTotalSPNum() == 0) {
                    logger.severe("Group " + group + " contains no suppliers");
                }
                if (group.getTotalHQNum() > 1) {
                    logger.severe("Group " + group + " contains more than one headquater");
                }
            }
        }
        if (invalid) {
            throw new ControllerException("Invalid group info was specified");
        }
    }

    /**
     * Hands a copy of the group list to the global properties, so later reads there do not iterate
     * the live map.
     */
    private void propagateGroupInfo() {
        JbbProperties.getInstance().setGroupInfo(new ArrayList<Group>(groupMap.values()));
    }

    /**
     * Runs actor over every value through the MapReducer; callers look results up by their input
     * value. Any Throwable, including an Error, comes back as a ControllerException, so callers
     * handle a single checked type.
     */
    private <T, E> Map<T, E> parallelDo(Collection<T> values, Actor<T, E> actor) throws ControllerException {
        try {
            return mapReducer.map(values, actor);
        } catch (Throwable e) {
            throw new ControllerException(e);
        }
    }

    /**
     * Polls isComplete until all groups, and the time server if it is used, have attached. A dot
     * and a group summary are printed each handshake period, and a ControllerException is thrown
     * once the handshake timeout elapses. Agent locations are written to the log only on success.
     */
    private void waitForAgentsConnection() throws InterruptedException, ControllerException {
        // handshake
        Screen.println("Performing handshake with all agents"
                + (this.useTimeServer ? " and " + this.timeServer : "") + " ...");
        Screen.println();
        int handshakePeriod = JbbProperties.getInstance().getControllerHandshakePeriod();
        int handshakeTimeout = JbbProperties.getInstance().getControllerHandshakeTimeout();
        StopWatch handshakeTimeoutWatcher = TimeFactory.getStopwatch();
        handshakeTimeoutWatcher.start();
        StopWatch handshakePeriodWatcher = TimeFactory.getStopwatch();
        handshakePeriodWatcher.start();
        try {
            while (!isComplete()) {
                // The period watch is restarted after each report, so a dot appears about once per
                // period and not once per wake-up.
                if (handshakePeriodWatcher.getElapsedMsecs() > handshakePeriod) {
                    logger.info(getRegisteredGroupsInfo());
                    Screen.print(".");
                    handshakePeriodWatcher.reset();
                    handshakePeriodWatcher.start();

                }
                // check timeout
                if (handshakeTimeoutWatcher.getElapsedMsecs() > handshakeTimeout) {
                    // Checked on every pass, including passes woken early by attaches, so the
                    // timeout is bounded by roughly one period of lateness.
                    throw new ControllerException("Timeout "
                            + handshakeTimeout + " ms while waiting for agents to connect");
                }
                synchronized (handshakeWatcher) {
                    // The wait covers only what is left of the current period. For example, with a
                    // 5000 ms period and 3200 ms elapsed it waits up to 1800 ms. When the period
                    // is already over it skips the wait, and the next pass prints and restarts the
                    // watch.
                    long sleepTime = handshakePeriod - handshakePeriodWatcher.getElapsedMsecs();
                    if (sleepTime > 0) {
                        handshakeWatcher.wait(sleepTime);
                    }
                }
            }
            Screen.println();
            Screen.println("All agents" + (this.useTimeServer ? " and " + this.timeServer : "") + " have connected.");
        } finally {
            // The group summary is printed on success and on timeout alike, so a failed handshake
            // shows which groups or JVMs never arrived.
            Screen.println();
            Screen.println(getRegisteredGroupsInfo());
            logger.info(getRegisteredGroupsInfo());
        }
        for (String agent : agents) {
            runDataWriter.writeAgentInfo(agent, getLink().getLocationInfo(agent));
        }
    }

    private String getRegisteredGroupsInfo() {
        StringBuilder stringBuilder = new StringBuilder();
        // Holds the attach lock so the per-group TxInjector and backend lists are not appended to
        // while they are read.
        lock.lock();
        try {
            // sort by ID
            SortedSet<Group> sorted = new TreeSet<Group>(new Comparator<Group>() {
                // Groups are ordered by ID for a stable printout. IDs come from map keys, so the
                // comparator never merges two groups.
                @Override
                public int compare(Group o1, Group o2) {
                    return o1.getID().compareTo(o2.getID());
                }
            });
            sorted.addAll(groupMap.values());

            stringBuilder.append("Attached agents info:\n");
            for (Group g : sorted) {
                List<String> txInjectors = g.getTxInjectorList();
                List<BackendDescription> backends = g.getBackendList();

                // print group summary
                stringBuilder.append("\nGroup \"");
                stringBuilder.append(g.getID());
                stringBuilder.append("\"\n    TxInjectors:\n");
                // iterate over registered ti jvm's
                for (String txi : txInjectors) {
                    stringBuilder.append("        ");
                    stringBuilder.append(txi);
                    stringBuilder.append(", includes { Driver } ");
                    stringBuilder.append("@ ");
                    // append agent info
                    stringBuilder.append(getLink().getLocationInfo(Conventions.getAgentName(g.getID(), txi, AgentType.TXINJECTOR)));
                    stringBuilder.append("\n");
                }
                // The "still missing" counts compare attached JVMs with the group's expected
                // counts. For example, 1 attached TxInjector in a group expecting 2 prints "still
                // missing 1".
                if (txInjectors.size() < g.getTINum()) {
                    stringBuilder.append("    (still missing ");
                    stringBuilder.append(g.getTINum() - txInjectors.size());
                    stringBuilder.append(" TxInjector(s) in this group)\n");
                }

                stringBuilder.append("    Backends:\n");
                // iterate over ready to compute backends
                for (BackendDescription be : backends) {
                    stringBuilder.append("        ");
                    stringBuilder.append(be.getJVMID());
                    stringBuilder.append(", includes { ");
                    stringBuilder.append(be.getBackendEntitiesDistribution().toString());
                    stringBuilder.append(" } ");
                    stringBuilder.append("@ ");
                    // append agent info
                    stringBuilder.append(getLink().getLocationInfo(Conventions.getAgentName(g.getID(), be.getJVMID(), AgentType.BACKEND)));
                    stringBuilder.append("\n");

                }
                if (backends.size() < g.getBackendNum()) {
                    stringBuilder.append("    (still missing ");
                    stringBuilder.append(g.getBackendNum() - backends.size());
                    stringBuilder.append(" Backend(s) in this group)\n");
                }
            }
            // Groups that have not yet sent any attach request are absent from the map, so they
            // appear only as this overall missing count.
            if (groupMap.size() < groupCount) {
                stringBuilder.append("\n(still missing ");
                stringBuilder.append(groupCount - groupMap.size());
                stringBuilder.append(" group(s))\n");
            }
            if (this.useTimeServer) {
                if (this.isTimeServerConnected) {
                    stringBuilder.append("\n" + this.timeServer + "\n");
                } else {
                    stringBuilder.append("\n(still missing " + this.timeServer + ")\n");
                }
            }
        } catch (Throwable e) {
            // return whatever has been collected so far
        } finally {
            // The lock is always released; any error while building the text leaves the partial
            // text as the return value.
            lock.unlock();
        }
        return stringBuilder.toString();
    }

    /**
     * True only when the time server (if used) has attached, exactly groupCount groups exist, and
     * every group reports complete. The handshake loop calls it without the lock, and the two
     * volatile flags make the time-server check visible across threads.
     */
    public boolean isComplete() {
        if (this.useTimeServer && !this.isTimeServerConnected) {
            return false;
        }
        if (groupMap.keySet().size() == groupCount) {
            boolean result = true;
            for (Group group : groupMap.values()) {
                result = result && group.isComplete();
            }
            return result;
        }
        return false;
    }

    /**
     * Polls every TxInjector in parallel for counters. purgeRT and requestRT are forwarded in the
     * request. Each result is stamped with controller time and sampled into an intrusive probe,
     * and the probe is written as one profile record under "controller". The first agent without
     * data, or with an unexpected reply, fails the whole call.
     */
    protected Map<String, TxInjectorPerformanceData> getPerformanceInfoTx(final boolean purgeRT,
            final boolean requestRT) throws ControllerException {
        final Probe probe = ProbeFactory.getProbe(ProfileMode.INTRUSIVE);
        Map<String, TxInjectorPerformanceData> data = parallelDo(txInjectors, new Actor<String, TxInjectorPerformanceData>() {
            @Override
            public TxInjectorPerformanceData act(String target) throws ControllerException {
                Response response = getLink().sendRequest(target, 0, new PerformanceInfoRequest(purgeRT, requestRT));
                if (response instanceof NoPerformanceInfoResponse) {
                    logger.log(Level.SEVERE, target + ": no performance info");
                    throw new ControllerException(target + ": no performance info");
                } else if (response instanceof TxInjectorPerformanceInfoResponse) {
                    TxInjectorPerformanceData data = ((TxInjectorPerformanceInfoResponse) response).getData();
                    data.setControllerTime(controllerTime.getElapsedNsecs());
                    Probe p = probe.getChild("txInjector").getChild(target);
                    for (BusinessRequestName name : data.getTypes()) {
                        // "success" is the sum of successes from saturating load and from probes,
                        // so it is never below the "successByProbes" sample beside it.
                        p.sample("{" + name + "}.success", data.getSuccessBySaturates(name) + data.getSuccessByProbes(name));
                        p.sample("{" + name + "}.successByProbes", data.getSuccessByProbes(name));
                        p.sample("{" + name + "}.partial", data.getPartial(name));
                        p.sample("{" + name + "}.failed", data.getFailed(name));
                        p.sample("{" + name + "}.nonCriticalFail", data.getNonCriticalFail(name));
                    }
                    p.sample("controllerTime", data.getControllerTime());
                    p.sample("agentTime", data.getAgentTime());
                    return data;
                } else {
                    throw new ControllerException(target + ": received wrong response: " + response);
                }
            }
        });
        ProfileData profileData = new ProfileData(probe);
        profileData.put("time", controllerTime.getElapsedNsecs());
        ProfileData totalData = new ProfileData();
        totalData.merge("controller", profileData);
        runDataWriter.write(totalData);
        return data;
    }

    /**
     * Backend counterpart of getPerformanceInfoTx. It sends a plain PerformanceInfoRequest and
     * records per-name processed counts and receipt-verification counts, plus controller and agent
     * times.
     */
    private Map<String, BackendPerformanceData> getPerformanceInfoBe() throws ControllerException {
        final Probe probe = ProbeFactory.getProbe(ProfileMode.INTRUSIVE);
        Map<String, BackendPerformanceData> data = parallelDo(backends, new Actor<String, BackendPerformanceData>() {
            @Override
            public BackendPerformanceData act(String target) throws ControllerException {
                Response response = getLink().sendRequest(target, 0, new PerformanceInfoRequest());
                if (response instanceof NoPerformanceInfoResponse) {
                    logger.log(Level.SEVERE, target + ": no performance info");
                    throw new ControllerException(target + ": no performance info");
                } else if (response instanceof BackendPerformanceInfoResponse) {
                    BackendPerformanceData data = ((BackendPerformanceInfoResponse) response).getData();
                    data.setControllerTime(controllerTime.getElapsedNsecs());
                    Probe p = probe.getChild("backend").getChild(target);
                    for (String name : data.getCounts().keySet()) {
                        p.sample(name + ".processedCount", data.getCounts().get(name));
                    }
                    for (String name : data.getVerificationCounts().keySet()) {
                        p.sample(name + ".processedReceipts", data.getVerificationCounts().get(name));
                    }
                    p.sample("controllerTime", data.getControllerTime());
                    p.sample("agentTime", data.getAgentTime());
                    return data;
                } else {
                    throw new ControllerException(target + ": received wrong response");
                }
            }
        });
        ProfileData profileData = new ProfileData(probe);
        profileData.put("time", controllerTime.getElapsedNsecs());
        ProfileData totalData = new ProfileData();
        totalData.merge("controller", profileData);
        runDataWriter.write(totalData);
        return data;
    }

    /*********************************************************************************************************************************
     * Scenarios
     ********************************************************************************************************************************/
    protected abstract void runScenario() throws ControllerException, InterruptedException;

    /*********************************************************************************************************************************
     * Harness
     ********************************************************************************************************************************/
    protected IterationStatus runIteration(IterationParams iterationParams)
            throws ControllerException, InterruptedException {
        // IR 0 is left unchanged so drains stay at zero. Any other positive IR below the floor is
        // raised. For example, with a minimum of 100 and 2 TxInjectors, a request of 150 becomes
        // 200.
        int minIR = MIN_IR * txInjectors.size();
        if ((0 < iterationParams.getIR()) && (iterationParams.getIR() < minIR)) {
            logger.info("Requested IR=" + iterationParams.getIR() + " is less then minimum one, force to use min IR=" + minIR);
            iterationParams.ir(minIR);
        }
        try {
            if (iterationParams.isChangeIR()) {
                // The total IR is split evenly, so 1000 across 4 TxInjectors sends
                // RunningState(250.0). The same RunningState goes to backends as well, since the
                // fan-out covers all agents.
                final float irPerTxInjector = iterationParams.getIR() * 1f / txInjectors.size();
                parallelDo(agents, new Actor<String, Object>() {
                    @Override
                    public Object act(String input) throws Exception {
                        moveToState(input, new RunningState(irPerTxInjector));
                        return null;
                    }
                });
            }
            IterationStatus status = runIterationInner(iterationParams);
            if (iterationParams.isPrintStatus()) {
                Screen.println(" " + status);
            }

            // Snapshots are taken only after a successful iteration. The sequence stops agents at
            // quiescence, saves and commits their state, optionally validates, and restarts them
            // before returning the status.
            if (status.isOk() && iterationParams.shouldSnapshot()) {
                logger.info("Preparing for snapshot");
                Screen.print("Performing snapshot: ");

                runToQuiescence();
                snapshotAll();
                snapshotCommitAll();
                if (isAggressiveValidation) {
                    doValidation(ValidationLevel.SNAPSHOT, false);
                }
                runRestart();

                Screen.println();
            }
            return status;
        } catch (ControllerException e) {
            // A failure anywhere in the iteration, including the snapshot steps, leads to
            // recovery. Agents are terminated, re-initialised through doInit, and a failed status
            // is logged and returned instead of thrown, so the scenario can continue. An exception
            // raised during recovery still propagates.
            if (heartbeatWatchdog.isFailed()) {
                Screen.println(" [Heartbeat FAILED]");
                logger.log(Level.SEVERE, "Heartbeat Failed");
            } else {
                Screen.println(" [FAILED]");
                logger.log(Level.SEVERE, "Failed", e);
            }

            Screen.print("Recovery initiated ");
            heartbeatWatchdog.shutdown();
            parallelDo(agents, new Actor<String, Object>() {
                @Override
                public Object act(String input) throws Exception {
                    moveToState(input, new TerminatedState());
                    return null;
                }
            });
            //clean the VM
            GC.forceGC();

            //reset the state for re-try
            doInit();
            Screen.println();

            final IterationStatus failedStatus =
                    IterationStatus.failed(iterationParams.getLabel(), iterationParams.getIR(), e.getMessage());
            runDataWriter.writeRunStatus(failedStatus);
            return failedStatus;
        }
    }

    /**
     * Prints one dot per measurement window on one line. Each gap longer than a window first
     * prints a "?" for every window that passed without a report.
     */
    private static class ProgressBar {

        private final StopWatch watch;
        private final int windowDelay;
        /**
         * Elapsed milliseconds at the previous progress call. It starts at construction, so the
         * first call measures from when the bar was created.
         */
        private long timeStamp;

        public ProgressBar(StopWatch watch, int windowDelay) {
            this.watch = watch;
            this.windowDelay = windowDelay;
            this.timeStamp = watch.getElapsedMsecs();
        }

        public void progress() {
            long timeStamp = watch.getElapsedMsecs();
            // Counts whole windows beyond the expected one. With a 1000 ms window and 3500 ms
            // since the last call it gives 3 - 1 = 2, so "??." is printed. A gap under two windows
            // gives zero or a negative count, and only the dot is printed.
            int missedPoints = (int) ((timeStamp - this.timeStamp) / windowDelay - 1);
            while (missedPoints-- > 0) {
                Screen.print("?");
            }
            Screen.print(".");
            this.timeStamp = timeStamp;
        }
    }

    /**
     * Optionally reconfigures for the IR, then runs the settle phase. The settle window count is 3
     * for quiescence, otherwise max(3, (maxSettle / window + 1) * pct / 100); for 60000 ms, 1000
     * ms and 10% that is 610 / 100 = 6. A steady phase follows only if settling passed and the
     * minimum steady time is positive. Response-time statistics are then fetched with purge,
     * attached to the chosen status and logged.
     */
    protected IterationStatus runIterationInner(IterationParams iterationParams)
            throws ControllerException, InterruptedException {
        if (iterationParams.isAutoConfigure()) {
            doReconfigure(iterationParams.getIR());
        }
        // number of average window steps
        final int avgWindowSamplesSettle =
                iterationParams.runToQuiescence() ? 3 : // in case of quiescence we need to get from backend 3 quiescent responses
                Math.max(3, (iterationParams.getMaxSettleDurationMsec() / windowDelayMsecs + 1)
                * iterationParams.getAverageSettleWindowPercent() / 100);
        // step 1: settle down
        IterationStatus settleStatus = new IterationStatus(iterationParams.getLabel(),
                iterationParams.getIR(), avgWindowSamplesSettle, iterationParams.getAccuracy(), null);

        if (isGrabSamples && iterationParams.getStatusToGrabSamples() != null) {
            settleStatus.grabSamples(iterationParams.getStatusToGrabSamples());
        }
        Screen.print("");
        runIterationSettleOrSteady(iterationParams.getLabel() + ": settling",
                iterationParams.runToQuiescence(),
                settleStatus,
                iterationParams.getSettleMinOkInARow(),
                iterationParams.getMinSettleDurationMsec(),
                iterationParams.runToQuiescence() ? Integer.MAX_VALUE : iterationParams.getMaxSettleDurationMsec(),
                true,
                iterationParams.getGatherRTInfoEachMsec());
        // step 2: run for settings windows
        IterationStatus status = null;

        if (settleStatus.isOk() && iterationParams.getMinSteadyDurationMsec() > 0) {
            // Unlike settling there is no floor of 3. For 120000 ms, 1000 ms and 50% this gives
            // (120 + 2) * 50 / 100 = 61 windows, and the steady status is chained to the settle
            // status.
            final int avgWindowSamplesRun =
                    (iterationParams.getMaxSteadyDurationMsec() / windowDelayMsecs + 2) * iterationParams.getAverageSteadyWindowPercent() / 100;
            IterationStatus steadyStatus = new IterationStatus(iterationParams.getLabel(), iterationParams.getIR(), avgWindowSamplesRun, iterationParams.getAccuracy(), settleStatus);
            Screen.print("|");
            runIterationSettleOrSteady(iterationParams.getLabel() + ": steady",
                    false,
                    steadyStatus,
                    iterationParams.getSteadyMinOkInARow(),
                    iterationParams.getMinSteadyDurationMsec(),
                    iterationParams.getMaxSteadyDurationMsec(),
                    !isGrabSamples,
                    iterationParams.getGatherRTInfoEachMsec());
            logger.info(iterationParams.getLabel() + ": IR = " + iterationParams.getIR() + " finished, steady status = " + steadyStatus.toString(true));
            status = steadyStatus;
        } else {
            logger.info(iterationParams.getLabel() + ": IR = " + iterationParams.getIR() + " finished, settle status = " + settleStatus.toString(true));
            status = settleStatus;
        }
        // obtain RT statistics
        Map<String, TxInjectorPerformanceData> rtData = getPerformanceInfoTx(true, true);
        // The final call both requests and purges response-time data, so the next iteration does
        // not inherit these samples.
        status.addRTStats(rtData);
        runDataWriter.writeRunStatus(status);
        return status;
    }

    /**
     * Polls until maxDuration has elapsed or the exit condition holds. Each pass sleeps one
     * window, fetches backend and TxInjector data in parallel, feeds it to status and advances the
     * progress bar. Passing means quiescent when toQuiescence is set, otherwise OK.
     */
    private void runIterationSettleOrSteady(String label, final boolean toQuiescence, IterationStatus status,
            int minOkInARow, long minDuration, long maxDuration, boolean purgeRT, int gatherRTInterval) throws ControllerException, InterruptedException {
        StopWatch watch = TimeFactory.getStopwatch();
        StopWatch rtWatch = TimeFactory.getStopwatch();
        ProgressBar progressBar = new ProgressBar(watch, windowDelayMsecs);
        // Counts down consecutive passing windows still needed. Any failing window resets it to
        // minOkInARow.
        int minOkInARowLeft = minOkInARow;
        watch.start();
        rtWatch.start();
        boolean first = true;
        while (watch.getElapsedMsecs() < maxDuration) {
            // Response-time data is purged on the first window only, and only when purgeRT is set,
            // so older samples are discarded at the start of the phase.
            final boolean isPurgeRT = first & purgeRT;
            first = false;
            // The response-time timer restarts each time the interval is exceeded. Because that
            // timer starts with the phase, the first window requests response times only when
            // gatherRTInterval is shorter than one window.
            final boolean isRequestRT = rtWatch.getElapsedMsecs() > gatherRTInterval;
            if (isRequestRT) {  // don't bother about atomicity
                rtWatch.reset();
                rtWatch.start();
            }
            TimeUnit.MILLISECONDS.sleep(windowDelayMsecs);
            // The two agent kinds are queried concurrently through the MapReducer. Each branch
            // then fans out again over its own agent set.
            Map<AgentType, Map<String, ? extends PerformanceData>> perfData
                    = parallelDo(
                            EnumSet.of(AgentType.BACKEND, AgentType.TXINJECTOR),
                            new Actor<AgentType, Map<String, ? extends PerformanceData>>() {
                        @Override
                        public Map<String, ? extends PerformanceData> act(AgentType value) throws Exception {
                            switch (value) {
                                case BACKEND:
                                    return getPerformanceInfoBe();
                                case TXINJECTOR:
                                    return getPerformanceInfoTx(isPurgeRT || isRequestRT, isRequestRT);
                                default:
                                    throw new ControllerException("Unexpected type of agent:" + value);
                            }
                        }
                    });
            status.addStats((Map<String, TxInjectorPerformanceData>) perfData.get(AgentType.TXINJECTOR),
                    (Map<String, BackendPerformanceData>) perfData.get(AgentType.BACKEND));
            if (isRequestRT) {
                status.addRTStats((Map<String, TxInjectorPerformanceData>) perfData.get(AgentType.TXINJECTOR));
            }
            progressBar.progress();
            logger.info(label + ", " + status);
            // For example, with minOkInARow 3 the sequence pass, pass, fail, pass, pass, pass
            // exits on the sixth window, provided minDuration has elapsed by then. Otherwise the
            // counter keeps going below zero, and the loop exits on the first passing window after
            // minDuration.
            boolean isPassed = toQuiescence ? status.isQuiescent() : status.isOk();
            minOkInARowLeft = isPassed ? minOkInARowLeft - 1 : minOkInARow;
            if (isPassed && minOkInARowLeft <= 0 && watch.getElapsedMsecs() >= minDuration) {
                break;
            }
        }
    }

    /**
     * Asks every agent to save a snapshot and prints the total size of all reported snapshot infos
     * divided by 1024, truncated; for example, 5000 prints "4 Kb". A failure is logged and
     * rethrown to the caller.
     */
    private void snapshotAll() throws ControllerException, InterruptedException {
        logger.info("Snapshotting...");
        Screen.print("(saving... ");
        try {
            Map<String, Collection<SnapshotInfo>> results
                    = parallelDo(agents, new Actor<String, Collection<SnapshotInfo>>() {
                        @Override
                        public Collection<SnapshotInfo> act(String name) throws Exception {
                            Response response = getLink().sendRequest(name, 0, new SnapshotRequest());
                            if (response instanceof SnapshotResponse) {
                                return ((SnapshotResponse) response).getInfos();
                            } else {
                                throw new IllegalStateException("Unexpected response: " + response);
                            }
                        }
                    });
            long totalSize = 0;
            for (Map.Entry<String, Collection<SnapshotInfo>> e : results.entrySet()) {
                for (SnapshotInfo info : e.getValue()) {
                    totalSize += info.getSize();
                }
            }
            Screen.print((totalSize / 1024) + " Kb");
        } catch (ControllerException e) {
            logger.log(Level.SEVERE, "", e);
            throw e;
        }
        Screen.print(") ");
    }

    /**
     * Sent after snapshotAll succeeds. Each agent's reply is not inspected, so only transport or
     * fan-out failures raise the logged and rethrown ControllerException.
     */
    private void snapshotCommitAll() throws ControllerException {
        try {
            parallelDo(agents, new Actor<String, Object>() {
                @Override
                public Object act(String name) throws Exception {
                    getLink().sendRequest(name, 0, new SnapshotCommitRequest());
                    return null;
                }
            });
        } catch (ControllerException e) {
            logger.log(Level.SEVERE, "", e);
            throw e;
        }
    }

    /**
     * Fans a SnapshotPurgeRequest out to all agents. As in the commit case, only fan-out failures
     * are reported.
     */
    private void snapshotPurgeAll() throws ControllerException {
        try {
            parallelDo(agents, new Actor<String, Object>() {
                @Override
                public Object act(String name) throws Exception {
                    getLink().sendRequest(name, 0, new SnapshotPurgeRequest());
                    return null;
                }
            });
        } catch (ControllerException e) {
            logger.log(Level.SEVERE, "", e);
            throw e;
        }
    }

    /**
     * Runs the validation manager at the given level and writes the report to the run data. With
     * isQuiescenceRequired, agents are first stopped and snapshotted, then restarted after
     * validation, so validation sees a committed, idle state.
     */
    protected ValidationReport doValidation(ValidationLevel label, boolean isQuiescenceRequired)
            throws ControllerException, InterruptedException {
        logger.info("Validation...");
        if (isQuiescenceRequired) {
            runToQuiescence();
            snapshotAll();
            snapshotCommitAll();
        }
        Screen.print("(validation");
        ValidationReport report = validationManager.validate(label);
        runDataWriter.write(report);
        ValidationResult result = report.getResult();
        Screen.print("=" + result + ")");
        logger.info("Validation " + result);
        if (isQuiescenceRequired) {
            runRestart();
        }
        return report;
    }

    /**
     * Periodic task scheduled by doInit. It merges each agent's profile data under the agent's
     * name, adds the controller time, writes one combined record, and then resets the agents'
     * dynamic statistics so the next poll starts from fresh counters.
     */
    private void queryStats() throws ControllerException {
        Map<String, ProfileData> profiles = parallelDo(agents, new Actor<String, ProfileData>() {
            @Override
            public ProfileData act(String name) throws Exception {
                Response response = getLink().sendRequest(name, 0, new StatsRequest());
                if (response instanceof StatsResponse) {
                    return ((StatsResponse) response).getProfileData();
                } else {
                    logger.warning(name + ": received wrong response");
                    throw new ControllerException(name + ": received wrong response");
                }
            }
        });
        ProfileData totalProfileData = new ProfileData();
        for (Map.Entry<String, ProfileData> e : profiles.entrySet()) {
            totalProfileData.merge(e.getKey(), e.getValue());
        }
        totalProfileData.put("controller.time", controllerTime.getElapsedNsecs());
        runDataWriter.write(totalProfileData);
        if (JbbProperties.getInstance().isProfilePrintEnabled()) {
            logger.info(totalProfileData.toString());
        }
        resetDynamicStats();
    }

    /**
     * The field is set before any agent answers, so it reflects the requested mode even if an
     * agent rejects it. An agent that does not reply with OkResponse fails the call.
     */
    protected void setGlobalProfileMode(final ProfileMode mode) throws ControllerException {
        this.profilingMode = mode;
        parallelDo(agents, new Actor<String, Object>() {
            @Override
            public Object act(String name) throws Exception {
                Response response = getLink().sendRequest(name, 0, new ProfileModeRequest(mode));
                if (response instanceof OkResponse) {
                    return null;
                } else {
                    logger.warning(name + ": received wrong response");
                    throw new ControllerException(name + ": received wrong response");
                }
            }
        });
    }

    private void resetDynamicStats() throws ControllerException {
        parallelDo(agents, new Actor<String, Object>() {
            @Override
            public Object act(String name) throws Exception {
                Response response = getLink().sendRequest(name, 0, new StatsResetRequest(ResetMode.DYNAMIC));
                if (response instanceof OkResponse) {
                    return null;
                } else {
                    logger.warning(name + ": received wrong response");
                    throw new ControllerException(name + ": received wrong response");
                }
            }
        });
    }

    /**
     * Treats only OkResponse as success. Any other reply is logged with its content and turned
     * into a ControllerException naming the request.
     */
    private void send(String name, Request request) throws ControllerException {
        Response response = getLink().sendRequest(name, 0, request);
        if (response instanceof OkResponse) {
            logger.finest(name + ": received OK response");
            return;
        }
        logger.warning(name + ": received non-OK response: " + response);
        throw new ControllerException(name + " received non-OK response on " + request);
    }

    protected void moveToState(String agent, State state) throws ControllerException {
        requestedStates.put(agent, state);
        send(agent, new StateChangeRequest(state));
    }

    /**
     * Always throws IllegalStateException and never returns. run() calls it from its catch blocks,
     * and the finally block still runs before the exception leaves run().
     */
    private void terminateAbruptly() {
        logger.warning("Terminating!");
        throw new IllegalStateException("Termination requested");
    }

    /*********************************************************************************************************************************
     * Communications
     ********************************************************************************************************************************/
    @Override
    public List<Response> handle(String from, List<Request> requests, int currentTier, int targetTier) {
        // Builds one response per request, in request order, so callers can match them by
        // position. The tier arguments are not used.
        List<Response> responses = new ArrayList<Response>();
        for (Request request : requests) {
            responses.add(handle(request));
        }
        return responses;
    }

    @Override
    public void handleMessage(String from, List<Message> messages, int currentTier, int targetTier) {
        for (Message message : messages) {
            handleNonBlocking(message);
        }
    }

    /**
     * Handles attach requests only. The time server attaches once when it is enabled. Agents
     * attach under the lock: the group is created or fetched, duplicate JVM IDs are rejected
     * across both lists, and per-type capacity is checked. Every success notifies the handshake
     * monitor. Other request types, and agent types other than TxInjector or Backend, get an error
     * response.
     */
    private Response handle(Request request) {
        if (request instanceof TimeServerAttachRequest) {
            logger.info(this.timeServer + " is trying to attach");
            lock.lock();
            try {
                if (!this.useTimeServer) {
                    return errorResponse("Run is not configured to use " + timeServer);
                }
                // check if time server is already connected
                if (this.isTimeServerConnected == false) {
                    isTimeServerConnected = true;
                    logger.info("Attached " + this.timeServer);
                    Screen.println(this.timeServer + " has attached to Controller");
                    // report back
                    synchronized (this.handshakeWatcher) {
                        this.handshakeWatcher.notify();
                    }
                    return new OkResponse();
                } else {
                    return errorResponse(this.timeServer + " has already attached to Controller");
                }
            } finally {
                lock.unlock();
            }

        } else if (request instanceof AttachRequest) {
            AttachRequest r = (AttachRequest) request;
            String groupID = r.getGroupID();
            String jvmID = r.getJVMID();
            AgentType type = r.getType();
            String agentName = Conventions.getAgentName(groupID, jvmID, type);
            logger.info("Agent " + agentName + " is trying to attach");
            // Group limits come from the group's own properties. They are read before taking the
            // lock, since they do not depend on the shared lists.
            JbbProperties groupProperies = JbbPropertiesParser.getInstance().getPropertiesForGroup(groupID);
            lock.lock();
            try {
                Group group = getGroup(groupID);
                // null means the group is unknown and the configured number of groups already
                // exists, so the request is an excess group.
                if (group == null) {
                    return errorResponse("Cannot register excess group '" + groupID + "'");
                } else {
                    List<String> tiList = group.getTxInjectorList();
                    List<BackendDescription> backendList = group.getBackendList();
                    // Check if this JVM with this groupID and jvmID is already registered
                    if (tiList.contains(jvmID) || isInBackendList(backendList, jvmID)) {
                        // A JVM ID must be unique within its group across TxInjectors and backends
                        // alike; a repeat of either kind is rejected.
                        return errorResponse("JVM '"
                                + jvmID + "' is already registered in '" + groupID + "' group");
                    }
                    if (type == AgentType.TXINJECTOR) {
                        // Accepts TxInjectors until the group's configured count is reached. For
                        // example, with 2 configured, the third attach gets the "already
                        // connected" error.
                        if (tiList.size() < groupProperies.getNumberOfTxInjectorJVMs()) {
                            tiList.add(jvmID);
                            txInjectors.add(agentName);
                            agents.add(agentName);
                            logger.info("Attached " + agentName);
                            Screen.println(" Agent " + agentName + " has attached to Controller");
                            // Report back
                            synchronized (this.handshakeWatcher) {
                                this.handshakeWatcher.notify();
                            }
                            return new OkResponse();
                        } else {
                            return errorResponse("All TxInjector JVMs from group '" + groupID + "' are already connected");
                        }
                    } else if (type == AgentType.BACKEND) {
                        if (backendList.size() < groupProperies.getNumberOfBackendJVMs()) {
                            // Each backend's entity distribution comes from the parser's
                            // properties for that agent name and is stored with its JVM ID for
                            // printing and group checks.
                            BackendEntitiesDistribution distribution = JbbPropertiesParser.getInstance().
                                    getPropertiesForAgent(agentName).getBackendEntitiesDistribution();
                            BackendDescription description = new BackendDescription(jvmID, distribution);
                            group.getBackendList().add(description);
                            backends.add(agentName);
                            agents.add(agentName);
                            logger.info("Attached " + agentName);
                            Screen.println(" Agent " + agentName + " has attached to Controller");
                            // Report back
                            synchronized (this.handshakeWatcher) {
                                this.handshakeWatcher.notify();
                            }
                            return new OkResponse();
                        } else {
                            return errorResponse("All Backend JVMs from group '" + groupID + "' are already connected");
                        }
                    }
                }
            } finally {
                lock.unlock();
            }
        }
        return errorResponse("Controller has nothing to do with " + request);
    }

    private ErrorResponse errorResponse(String message) {
        logger.warning(message);
        return new ErrorResponse(message);
    }

    /**
     * Linear scan comparing JVM IDs. Lists hold at most the group's configured backend count.
     */
    private boolean isInBackendList(List<BackendDescription> backendList, String jvmID) {
        for (int i = 0; i < backendList.size(); i++) {
            if (backendList.get(i).getJVMID().equals(jvmID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the existing group, or creates one while fewer groups exist than the configured
     * count. putIfAbsent keeps the first instance if two creations race, so both callers share one
     * Group.
     */
    private Group getGroup(String groupID) {
        Group result = groupMap.get(groupID);
        if ((result == null) && (groupMap.size() < JbbProperties.getInstance().getNumberOfGroups())) {
            JbbProperties groupProperies = JbbPropertiesParser.getInstance().getPropertiesForGroup(groupID);
            result = new Group(groupID, groupProperies.getNumberOfTxInjectorJVMs(), groupProperies.getNumberOfBackendJVMs());
            Group old = groupMap.putIfAbsent(groupID, result);
            if (old != null) {
                result = old;
            }
        }
        return result;
    }

    private void handleNonBlocking(Message message) {
    }

    /**
     * Starts the controller on its own thread named "Controller" and returns at once; waitFor
     * blocks until that thread finishes cleanup.
     */
    @Override
    public void open() {
        Thread thread = new Thread(this);
        thread.setName("Controller");
        thread.start();
    }

    @Override
    public void waitFor() {
        try {
            terminateLatch.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early without the run being finished, and the interrupt
            // flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * True only when the rampup returns a passing status: all steps passed, so the last successful
     * one is returned. A failed step returns that step's status, and zero steps returns null; both
     * give false.
     */
    protected boolean doRampup(int ir, IterationLabel label) throws ControllerException, InterruptedException {
        IterationStatus status = doRampup(ir, label, false);
        return status != null && status.isOk();
    }

    /**
     * Runs steps iterations with auto-reconfiguration at evenly spaced fractions of ir. Without
     * ignoreFailure it returns the first failing status; with it, failures are skipped and the
     * last passing status, or null, is returned.
     */
    protected IterationStatus doRampup(int ir, IterationLabel label, boolean ignoreFailure) throws ControllerException, InterruptedException {
        int steps = JbbProperties.getInstance().getControllerRampupSteps();
        IterationStatus lastSuccessfulStep = null;
        // Stepping with an integer counter gives exactly `steps` iterations, each below 1.0.
        for (int i = 0; i < steps; i++) {
            double step = (double) i / steps;
            // For example, ir 1000 and 5 steps give 0, 200, 400, 600 and 800. The IR-0 step
            // bypasses the minimum-IR floor in runIteration.
            int rampupIR = (int) Math.round(ir * step);
            Screen.print(String.format("      rampup IR = %6d ", rampupIR));
            IterationStatus status = runIteration(IterationParams.get().label(label).ir(rampupIR).autoConfigure(true));
            if (!status.isOk()) {
                if (!ignoreFailure) {
                    return status;
                }
            } else {
                lastSuccessfulStep = status;
            }
        }
        return lastSuccessfulStep;
    }

    /**
     * Measures one exchange with the time server and records it. The send time comes from the wall
     * clock. The receive time is that send time plus the elapsed monotonic milliseconds, so a
     * wall-clock jump during the round trip does not distort the result.
     */
    private TimeData checkTime() throws ControllerException {
        long requestTicks = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        long requestSent = System.currentTimeMillis();
        Response response = getLink().sendRequest(this.timeServer, 0, new TimeRequest(requestSent));
        long responseTicks = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        if (response instanceof TimeResponse) {
            TimeResponse timeResponse = (TimeResponse) response;
            long requestReceived = timeResponse.getTime();
            // For example, requestSent 1,000,000 and 12 ms between the nanoTime readings give
            // responseReceived 1,000,012, whatever the wall clock reads at that moment.
            long responseReceived = requestSent + (responseTicks - requestTicks);
            TimeData timeData = new TimeData(controllerTime.getElapsedNsecs(),
                    requestSent, requestReceived, responseReceived);
            runDataWriter.write(timeData);
            return timeData;
        } else {
            throw new ControllerException(this.timeServer + ": received wrong response: " + response);
        }
    }

    /**
     * Background loop started by doRun while the scenario runs. It calls checkTime, keeps the
     * latest result, and waits the configured interval between checks. Any exception stops the
     * loop and interrupts the controller thread, which run() then treats as fatal.
     */
    protected class TimeCheckTask implements Runnable {

        private final long timeCheckInterval = JbbProperties.getInstance().getTimeCheckInterval();
        private final Thread controllerThread;
        /**
         * Cleared by stop. It is volatile so the loop thread sees the change without holding the
         * monitor.
         */
        private volatile boolean measure = true;
        private volatile TimeData timeData;
        /**
         * Monitor for the wait between checks. stop notifies it so that the loop does not sleep
         * out a whole interval after being told to end.
         */
        private final Object stopWatcher = new Object();

        public TimeCheckTask(Thread controllerThread) {
            this.controllerThread = controllerThread;
        }

        @Override
        public void run() {
            try {
                while (measure) {
                    timeData = checkTime();
                    synchronized (stopWatcher) {
                        stopWatcher.wait(timeCheckInterval);
                    }
                }
            } catch (Exception e) {
                // The flag is raised before the interrupt, so when run() catches the
                // InterruptedException it already sees that the time check caused it.
                logger.severe("Unexpected Error: " + e.toString());
                timeData = null;
                isInterruptedByTimeCheckTask = true;
                controllerThread.interrupt();
            }
        }

        public void stop() {
            measure = false;
            // Clearing the data makes toString return an empty string once stopping has begun.
            timeData = null;
            synchronized (stopWatcher) {
                stopWatcher.notify();
            }
        }

        @Override
        public String toString() {
            // Prints one table row with server time, controller time, offset, the NTP-like offset
            // and round-trip delay, all in ms. An empty string means no check has completed, the
            // task stopped, or a check failed.
            if (timeData != null) {
                long timeServerTime = timeData.getTimeServerTime();
                long controllerTime = timeData.getControllerTime();
                long offset = timeData.getOffset();
                StringBuilder result = new StringBuilder();
                result.append("Timing info:\n");
                result.append(String.format("%20s, %22s, %22s, %22s, %18s, %18s,\n", "Time", "TimeServer", "Controller", "Offset", "OptOffset", "RoundTripDelay"));
                result.append(String.format("%20s, %22d, %22d, %22d, %18d, %18d,\n", "(ms)", timeServerTime, controllerTime, offset, timeData.getNTPLikeOffset(), timeData.getRoundTripDelay()));
                return result.toString();
            }
            return ""; // return empty string if connection to time server was lost
        }
    }
}
