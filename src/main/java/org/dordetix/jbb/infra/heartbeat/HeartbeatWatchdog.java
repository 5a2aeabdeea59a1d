/*
 * Detects lost peers by trading HeartbeatMessages over the link inherited from
 * AbstractConnectionClient. The leader (no-argument constructor) answers each heartbeat by sending
 * one back to the sender, while every other instance, named with a ".heartbeat" suffix, sends one
 * to the leader each period. Both sides record when each sender was last heard, and a Checker run
 * every second flags any sender silent beyond the threshold. The first such detection starts the
 * registered handler on its own thread and sets isFailed, after which incoming messages and both
 * tasks are ignored. Call start once after setting the handler, and shutdown to end the pool.
 */
package org.dordetix.jbb.infra.heartbeat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dordetix.jbb.core.comm.AbstractConnectionClient;
import org.dordetix.jbb.core.comm.Message;
import org.dordetix.jbb.core.threadpools.SpecThreadFactory;
import org.dordetix.jbb.core.threadpools.ThreadUtils;
import org.dordetix.jbb.core.time.Clock;
import org.dordetix.jbb.core.time.TimeFactory;
import org.dordetix.jbb.util.JbbProperties;

public class HeartbeatWatchdog extends AbstractConnectionClient {

    public static final String LEADER_NAME = "Leader.heartbeat";
    /**
     * Period and threshold are read from JbbProperties once, at construction, and are used as
     * milliseconds.
     */
    private final long HEARTBEAT_PERIOD_MSEC = JbbProperties.getInstance().getHeartbeatPeriod();
    private final long HEARTBEAT_THRESHOLD_MSEC = JbbProperties.getInstance().getHeartbeatThreshold();
    private final Clock clock;
    /**
     * Sender name to the clock time of its last heartbeat; a peer enters only after its first
     * heartbeat, so one never heard from is never flagged.
     */
    private final ConcurrentMap<String, Long> lastHeartbeats;
    private volatile NoHeartBeatHandler handler;
    /**
     * Volatile because the checker thread writes it while message handling and the barker read it;
     * nothing resets it to false.
     */
    private volatile boolean isFailed;
    private final boolean isLeader;
    private final Logger logger;
    private final ScheduledExecutorService service;
    private final ThreadFactory threadFactory;

    public HeartbeatWatchdog() {
        this(LEADER_NAME, true);
    }

    public HeartbeatWatchdog(String name) {
        this(name + ".heartbeat", false);
    }

    private HeartbeatWatchdog(String name, boolean isLeader) {
        super(name);
        this.isLeader = isLeader;
        this.logger = Logger.getLogger("org.dordetix.jbb.heartbeat." + name);
        lastHeartbeats = new ConcurrentHashMap<>();
        clock = TimeFactory.getClock();


        // The pool holds two threads so the checker and barker can run side by side; the handler
        // thread below also comes from this factory.
        threadFactory = SpecThreadFactory.newFactory("Heartbeat: " + name, Thread.MAX_PRIORITY, true);
        service = Executors.newScheduledThreadPool(2, threadFactory);
    }

    public void start() {
        // The checker first runs one second after start and then every second.
        service.scheduleAtFixedRate(new Checker(), 1, 1, TimeUnit.SECONDS);
        if (!isLeader) {
            // Only non-leaders bark, starting at once and repeating every heartbeat period.
            service.scheduleAtFixedRate(new Barker(), 0, HEARTBEAT_PERIOD_MSEC, TimeUnit.MILLISECONDS);
        }
    }

    public void shutdown() {
        ThreadUtils.terminatePool(service);
    }


    public void setNoHeartbeatHandler(NoHeartBeatHandler handler) {
        this.handler = handler;
    }

    @Override
    public void handleMessage(String from, List<Message> messages, int currentTier, int targetTier) {
        if (isFailed) return;

        for (Message message : messages) {
            if (message instanceof HeartbeatMessage) {
                logger.fine("Received heartbeat from " + from);
                // Replaces the previous time for this sender, so only the latest heartbeat counts
                // toward the threshold.
                lastHeartbeats.put(from, clock.getTimeMsec());
                if (isLeader) {
                    try {
                        // The leader's echo lets a follower's checker see the leader alive;
                        // catching Throwable keeps a failed send to a log warning.
                        getLink().sendMessage(from, 0, new HeartbeatMessage());
                    } catch (Throwable e) {
                        logger.log(Level.WARNING, "Unable to send heartbeat message", e);
                    }
                }
            }
        }
    }

    public boolean isFailed() {
        return isFailed;
    }

    private class Checker implements Runnable {
        @Override
        public void run() {
            if (isFailed) return;

            boolean failed = false;
            long currentTime = clock.getTimeMsec();
            for (Map.Entry<String, Long> entry : lastHeartbeats.entrySet()) {
                // A sender is late only when strictly past the threshold: with last 10000,
                // threshold 5000 and now 15001 it is flagged, at exactly 15000 it is not.
                if (entry.getValue() + HEARTBEAT_THRESHOLD_MSEC < currentTime) {
                    logger.warning("No heartbeat received from " + entry.getKey());
                    failed = true;
                }
            }

            // The handler runs on a new thread so a long recovery does not hold a pool thread;
            // with no handler only the flag is set, and since the checker stops once isFailed is
            // true the handler fires at most once.
            if (failed) {
                if (handler != null) {
                    threadFactory.newThread(new Runnable() {
                        public void run() {
                            logger.severe("Notifying recovery handler");
                            handler.fire();
                            logger.severe("Recovery handler finished");
                        }
                    }).start();
                }
                isFailed = true;
            }
        }
    }

    private class Barker implements Runnable {
        @Override
        public void run() {
            if (isFailed) return;
            try {
                // Heartbeats always go to the fixed leader name, whatever this instance is called.
                getLink().sendMessage(LEADER_NAME, 0, new HeartbeatMessage());
            } catch (Throwable e) {
                logger.log(Level.WARNING, "Unable to send heartbeat message", e);
            }
        }
    }

    /**
     * Callback fired once when a silent peer is detected.
     */
    public interface NoHeartBeatHandler {
        void fire();
    }


}
