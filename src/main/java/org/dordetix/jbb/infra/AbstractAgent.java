/*
 * Base for agents that talk to a controller over an Uplink and move through pre-init, init,
 * running, stopped and terminated states. open binds to the controller by retrying an attach
 * request until it succeeds or a timeout passes, then starts the log-transfer agent. handle
 * answers built-in control requests itself (ping, state change, parameters, stats, profiling,
 * shutdown, snapshots) and passes everything else to the subclass's handleRequest. One fair,
 * reentrant lock serializes transitions, probe changes, sampling, snapshots and shutdown, and
 * close releases any thread blocked in waitFor.
 */
package org.dordetix.jbb.infra;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dordetix.jbb.core.Conventions;
import org.dordetix.jbb.core.Measurable;
import org.dordetix.jbb.core.comm.ConnectionClient;
import org.dordetix.jbb.core.comm.Message;
import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.comm.Uplink;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.core.probe.ProbeFactory;
import org.dordetix.jbb.core.time.StopWatch;
import org.dordetix.jbb.core.time.TimeFactory;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.infra.heartbeat.HeartbeatWatchdog;
import org.dordetix.jbb.infra.request.AttachRequest;
import org.dordetix.jbb.infra.request.CurrentStateRequest;
import org.dordetix.jbb.infra.request.DefaultParametersRequest;
import org.dordetix.jbb.infra.request.ParametersSetRequest;
import org.dordetix.jbb.infra.request.PingRequest;
import org.dordetix.jbb.infra.request.ProfileModeRequest;
import org.dordetix.jbb.infra.request.ShutdownRequest;
import org.dordetix.jbb.infra.request.SnapshotCommitRequest;
import org.dordetix.jbb.infra.request.SnapshotPurgeRequest;
import org.dordetix.jbb.infra.request.SnapshotRequest;
import org.dordetix.jbb.infra.request.StateChangeRequest;
import org.dordetix.jbb.infra.request.StatsRequest;
import org.dordetix.jbb.infra.request.StatsResetRequest;
import org.dordetix.jbb.infra.response.AgentPropertiesResponse;
import org.dordetix.jbb.infra.response.CurrentStateResponse;
import org.dordetix.jbb.infra.response.SnapshotResponse;
import org.dordetix.jbb.infra.response.StatsResponse;
import org.dordetix.jbb.infra.snapshot.SnapshotInfo;
import org.dordetix.jbb.infra.states.InitState;
import org.dordetix.jbb.infra.states.PreInitState;
import org.dordetix.jbb.infra.states.RunningState;
import org.dordetix.jbb.infra.states.State;
import org.dordetix.jbb.infra.states.StoppedState;
import org.dordetix.jbb.infra.states.TerminatedState;
import org.dordetix.jbb.util.JbbProperties;

/**
 * AbstractAgent is the base agent used across different agent types.
 */

public abstract class AbstractAgent implements ConnectionClient, Measurable {
    private final Logger logger;

    /**
     * Must be set through setUplink before open or a move into InitState, because both call
     * methods on it.
     */
    protected Uplink link;

    protected final String name;

    protected final String groupID;

    protected final String jvmID;

    protected final AgentType type;

    /**
     * Written only inside transitTo under the lock; it is volatile because CurrentStateRequest
     * reads it without the lock.
     */
    private volatile State state;

    /**
     * Replaced under the lock on ProfileModeRequest, but read without the lock by stats and reset
     * requests, hence volatile.
     */
    private volatile Probe probe;

    /**
     * A new watchdog is created on each move into InitState and shut down on moving to
     * TerminatedState from an active state.
     */
    private volatile HeartbeatWatchdog heartbeatWatchdog;

    // Serializes state transitions and control requests (profiling, shutdown, snapshots)
    private final Lock transitionLock;

    //used in waitFor
    private final CountDownLatch terminateLatch;

    // Work-stealing fork-join executor, sized per agent from the properties
    protected final ForkJoinPool pool;

    protected final StopWatch agentTime;

    /**
     * Registered on the link and opened at the end of open, and closed in close.
     */
    private final TransferLogsAgent transferAgent;

    protected AbstractAgent(final String groupID, final String jvmID, final AgentType type) {
        this.groupID = groupID;
        this.jvmID = jvmID;
        this.name = Conventions.getAgentName(groupID, jvmID, type);
        this.logger = Logger.getLogger("org.dordetix.jbb." + name.toLowerCase());
        this.type = type;
        this.probe = ProbeFactory.getDefaultProbe();

        this.state = new PreInitState();
        // A fair lock hands the lock to waiting threads in arrival order, so queued control
        // requests are served in the order they arrived.
        this.transitionLock = new ReentrantLock(true);
        // The count is one, so the first close releases every waiter and later closes leave the
        // latch at zero.
        this.terminateLatch = new CountDownLatch(1);

        int workers = JbbProperties.getInstance().getForkJoinWorkersFor(name);
        // The worker count comes from the properties for this agent's name; ForkJoinPool rejects a
        // count below one with an IllegalArgumentException.
        this.pool = new ForkJoinPool(workers);

        agentTime = TimeFactory.getStopwatch();

        // Composite runs get the dummy sender; all other runs get a real TransferLogsSenderAgent.
        this.transferAgent = JbbProperties.getInstance().getRunCategory().isComposite() ? new TransferLogsSenderAgent.TransferLogsSenderDummyAgent(name) : new TransferLogsSenderAgent(name);

    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setUplink(Uplink link) {
        this.link = link;
    }

    @Override
    public Uplink getLink() {
        return link;
    }

    /**
     * Requests are answered one at a time in list order, so response i matches request i. The
     * sender and tier arguments are not used here.
     */
    @Override
    public List<Response> handle(String from, final List<Request> requests, final int currentTier, final int targetTier) {
        final List<Response> responses = new ArrayList<>();
        for (final Request request : requests) {
            responses.add(handleRequestGeneric(request));
        }
        return responses;
    }

    @Override
    public void handleMessage(String from, final List<Message> messages, final int currentTier, final int targetTier) {
        // Messages are ignored by default
    }

    /**
     * Tests the request against each built-in type in turn and the first match wins. Anything
     * unmatched goes to the subclass's handleRequest.
     */
    private Response handleRequestGeneric(Request request) {
        if (request instanceof PingRequest) {
            return new OkResponse();
        }

        if (request instanceof StateChangeRequest) {
            try {
                // A rejected transition comes back as an ErrorResponse instead of an exception,
                // and because the check throws before any assignment, the state stays unchanged.
                transitTo(((StateChangeRequest) request).getState());
                return new OkResponse();
            } catch (TransitionFailedException e) {
                return new ErrorResponse(e);
            }
        }

        if (request instanceof CurrentStateRequest) {
            // Read without the lock, so the answer can lag a transition that is running at the
            // same moment.
            return new CurrentStateResponse(state);
        }

        if (request instanceof DefaultParametersRequest) {
            return new AgentPropertiesResponse(JbbProperties.getDefault());
        }

        if (request instanceof ParametersSetRequest) {
            final ParametersSetRequest req = (ParametersSetRequest) request;
            final JbbProperties parameters = req.getParameters();
            logger.fine("Parameters received: " + parameters);
            JbbProperties.setInstance(parameters);
            // The stored instance is read back after setting, and the response carries that
            // read-back value instead of the received object.
            final JbbProperties newProperties = JbbProperties.getInstance();
            logger.info("Parameters accepted: " + newProperties);
            return new AgentPropertiesResponse(newProperties);
        }

        if (request instanceof StatsRequest) {
            // sample takes the lock and refreshes the probe before it is packed into ProfileData.
            sample();
            return new StatsResponse(new ProfileData(probe));
        }

        if (request instanceof StatsResetRequest) {
            // Runs without the lock, against whichever probe is current at that moment.
            probe.reset(((StatsResetRequest) request).getMode());
            return new OkResponse();
        }

        if (request instanceof ProfileModeRequest) {
            transitionLock.lock();
            try {
                // The probe is swapped and instrumented in one lock hold; instrument takes the
                // same lock again, which the reentrant lock allows.
                probe = ProbeFactory.getProbe(((ProfileModeRequest) request).getMode());
                instrument(probe);
                return new OkResponse();
            } finally {
                transitionLock.unlock();
            }
        }
        if (request instanceof ShutdownRequest) {
            transitionLock.lock();
            try {
                // close re-acquires the lock reentrantly, calls terminate directly instead of
                // going through transitTo, and releases waitFor.
                close();
                return new OkResponse();
            } finally {
                transitionLock.unlock();
            }
        }

        if (request instanceof SnapshotRequest) {
            transitionLock.lock();
            try {
                final List<SnapshotInfo> infos = snapshot();
                return new SnapshotResponse(infos);
            } finally {
                transitionLock.unlock();
            }
        }

        if (request instanceof SnapshotCommitRequest) {
            transitionLock.lock();
            try {
                // The OK response is built after the lock is released; an exception from
                // snapshotCommit propagates instead of becoming an ErrorResponse.
                snapshotCommit();
            } finally {
                transitionLock.unlock();
            }
            return new OkResponse();
        }

        if (request instanceof SnapshotPurgeRequest) {
            transitionLock.lock();
            try {
                snapshotPurge();
            } finally {
                transitionLock.unlock();
            }
            return new OkResponse();
        }

        return handleRequest(request);
    }

    /**
     * Public entry point that runs the subclass's instrumentInner under the transition lock.
     */
    @Override
    public void instrument(final Probe probe) {
        transitionLock.lock();
        try {
            instrumentInner(probe);
        } finally {
            transitionLock.unlock();
        }
    }

    /**
     * The subclass samples first, then the current clock time in milliseconds is recorded under
     * the key time, all under the lock.
     */
    @Override
    public void sample() {
        transitionLock.lock();
        try {
            sampleInner();
            probe.sample("time", TimeFactory.getClock().getTimeMsec());
        } finally {
            transitionLock.unlock();
        }
    }

    protected abstract Response handleRequest(Request request);

    /**
     * Called on each entry into InitState, after the heartbeat watchdog has been registered and
     * started.
     */
    protected abstract void init();

    /**
     * Called on every move into RunningState, including running to running, with the value from
     * RunningState.getIR().
     */
    protected abstract void runAt(float ir);

    protected abstract void stop();

    /**
     * Called by transitTo when moving to TerminatedState from an active state, and by close during
     * shutdown.
     */
    protected abstract void terminate();

    protected abstract void instrumentInner(final Probe probe);

    protected abstract void sampleInner();

    protected abstract List<SnapshotInfo> snapshot();

    protected abstract void snapshotCommit();

    protected abstract void snapshotPurge();

    /**
     * Checks that the move is allowed from the current state, runs the matching subclass hook, and
     * only then records the new state, all under the lock.
     */
    private void transitTo(final State nextState) throws TransitionFailedException {
        transitionLock.lock();
        try {
            if (state.equals(nextState) && !(state instanceof RunningState)) {
                // If requested to transit from RunningState to RunningState, fallthrough is needed
                // This allows to re-enter RunningState with new arrival rate
                return;
            }
            logger.info("IN STATE: " + state + ", NEW STATE: " + nextState);

            // InitState is allowed only from PreInitState or TerminatedState, so an agent can be
            // re-initialized after termination, each time with a fresh watchdog.
            if (nextState instanceof InitState) {
                if (!(state instanceof PreInitState || state instanceof TerminatedState)) {
                    throw new TransitionFailedException("Unable to transit from " + state + " to " + nextState);
                }
                this.heartbeatWatchdog = new HeartbeatWatchdog(name);
                // When heartbeats stop, the handler re-enters transitTo to request TerminatedState
                // and waits for the lock like any other caller; a refused transition is only
                // logged.
                this.heartbeatWatchdog.setNoHeartbeatHandler(new HeartbeatWatchdog.NoHeartBeatHandler() {
                    @Override
                    public void fire() {
                        try {
                            transitTo(new TerminatedState());
                        } catch (TransitionFailedException e) {
                            logger.warning("Unable to terminate: " + e.getMessage());
                            // It might happened that we were unable to shutdown,
                            // but since it is HB handler, just swallow it
                        }
                    }
                });
                // The watchdog is registered and started before init, so heartbeats are already
                // watched while the subclass initializes.
                link.register(heartbeatWatchdog);
                heartbeatWatchdog.start();
                init();
            }
            if (nextState instanceof RunningState) {
                // RunningState is allowed from InitState or RunningState, and re-entry calls runAt
                // again; for example, running at 100 and then requesting 200 calls runAt(200).
                if (!(state instanceof InitState || state instanceof RunningState)) {
                    throw new TransitionFailedException("Unable to transit from " + state + " to " + nextState);
                }
                runAt(((RunningState) nextState).getIR());
            }
            if (nextState instanceof StoppedState) {
                // From InitState or RunningState this calls stop; from StoppedState it passes
                // without a call; from any other state it fails.
                if (!(state instanceof InitState || state instanceof RunningState)) {
                    if (!(state instanceof StoppedState)) {
                        throw new TransitionFailedException("Unable to transit from " + state + " to " + nextState);
                    }
                    // fallthrough: StoppedState-->StoppedState is a no-op
                } else {
                    stop();
                }
            }
            if (nextState instanceof TerminatedState) {
                // From InitState, RunningState or StoppedState this calls terminate; from
                // TerminatedState it passes without a call; from any other state it fails.
                if (!(state instanceof InitState || state instanceof RunningState || state instanceof StoppedState)) {
                    if (!(state instanceof TerminatedState)) {
                        throw new TransitionFailedException("Unable to transit from " + state + " to " + nextState);
                    }
                    // fallthrough: TerminatedState-->TerminatedState is a no-op
                } else {
                    terminate();
                    // A watchdog exists here because every active state can only be reached
                    // through InitState, which creates one.
                    heartbeatWatchdog.shutdown();
                }
            }
            // Reached only after every check and hook has returned, so an exception from a hook
            // leaves the old state in place.
            this.state = nextState;
        } finally {
            transitionLock.unlock();
        }
    }

    protected AttachRequest generateAttachRequest() {
        return new AttachRequest(groupID, jvmID, type);
    }

    public void open() {
        logger.info("Opening");
        logger.info("Binding to Controller...");
        agentTime.start();
        // Both values are in milliseconds and are read once per open call.
        final int initTimeout = JbbProperties.getInstance().getControllerHandshakeTimeout();
        final int initPeriod = JbbProperties.getInstance().getControllerHandshakePeriod();
        final StopWatch masterInitTimeoutWatcher = TimeFactory.getStopwatch();
        masterInitTimeoutWatcher.start();

        while (true) {
            try {
                // A non-OK reply throws, but the catch below treats that like any other failure
                // and keeps retrying until the timeout.
                final Response response = link.sendRequest("Controller", 0, generateAttachRequest());
                if (response instanceof OkResponse) {
                    logger.info("Binding is OK");
                    break;
                } else {
                    logger.severe("Binding failed, received abnormal Controller reply: " + response);
                    throw new RuntimeException("Error response while binding to Controller");
                }
            } catch (final Exception e) {
                // For example, a timeout of 60000 with a period of 1000 gives roughly sixty
                // attempts, printing one dot after each failed one, before the final failure
                // throws.
                if (masterInitTimeoutWatcher.getElapsedMsecs() >= initTimeout) {
                    Screen.println();
                    Screen.println("Binding failed, check if Controller was started");
                    logger.log(Level.SEVERE, "Binding failed, check if Controller was started", e);
                    throw new RuntimeException("Timeout " + initTimeout + " ms while waiting to successfully bind to Controller");
                }
            }
            Screen.print(".");
            try {
                // An interrupt during the wait is dropped and the loop carries on.
                Thread.sleep(initPeriod);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        // The log-transfer agent is registered on the link and opened only after a successful
        // bind.
        getLink().register(this.transferAgent);
        this.transferAgent.open();
    }

    public void close() {
        transitionLock.lock();
        try {
            logger.info("Exiting");
            terminate();
            this.transferAgent.close();
        } finally {
            try {
                // Counting down inside a finally releases waitFor even if terminate or the
                // transfer close throws, and the lock is released last.
                terminateLatch.countDown();
            } finally {
                transitionLock.unlock();
            }
        }

    }

    /**
     * Blocks until close has counted the latch down.
     */
    public void waitFor() {
        try {
            terminateLatch.await();
        } catch (final InterruptedException e) {
            // An interrupt makes the method return early, with the thread's interrupt flag
            // restored.
            Thread.currentThread().interrupt();
        }
    }

}
