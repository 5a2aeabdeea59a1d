package org.dordetix.jbb.core.executor;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import org.dordetix.jbb.core.EntityType;
import org.dordetix.jbb.core.comm.AbstractConnectionClient;
import org.dordetix.jbb.core.comm.Message;
import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.probe.EmptyProbe;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.core.threadpools.Pool;
import org.dordetix.jbb.core.threadpools.ThreadPoolFactory;
import org.dordetix.jbb.core.threadpools.Tiers;
import org.dordetix.jbb.core.tx.DefaultTransactionExecutor;
import org.dordetix.jbb.core.tx.TransactionExecutor;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Base of the batch executors: runs incoming batches on the pool of their target tier, waiting for
 * the responses of requests but not for messages. When fork-join compensation is on, a fork-join
 * worker that waits for a batch lets its pool start a spare thread meanwhile. An executor built
 * without tiers owns one pool, typed by the properties under its name, which {@link #shutdown()}
 * stops. Subclasses only implement {@link #execute(int, org.dordetix.jbb.core.comm.Incoming)}.
 */
public abstract class AbstractBatchExecutor extends AbstractConnectionClient implements BatchExecutor {

    private final EntityType type;
    private final Tiers tiers;
    /**
     * Non-null only when no tiers were given.
     */
    private final Pool ownPool;
    private final TransactionExecutor transactionExecutor = new DefaultTransactionExecutor();
    private final boolean compensate = JbbProperties.getInstance().isFJPcompensate();
    /**
     * Volatile so a probe set by instrument is seen by pool threads. Until then, reports go to an
     * EmptyProbe.
     */
    private volatile Probe probe = new EmptyProbe();

    protected AbstractBatchExecutor(EntityType type, String name) {
        this(type, name, null);
    }

    protected AbstractBatchExecutor(EntityType type, String name, Tiers tiers) {
        super(name);
        this.type = type;
        this.tiers = tiers;
        if (tiers == null) {
            // The pool starts at construction, so an executor without tiers can take batches at
            // once.
            ownPool = ThreadPoolFactory.newPool(name, JbbProperties.getInstance().getThreadPoolTypeFor(name));
            ownPool.start();
        } else {
            ownPool = null;
        }
    }

    private Pool getPool(int tier) {
        // Without tiers, the tier number is ignored and every batch goes to the own pool.
        return tiers == null ? ownPool : tiers.get(tier);
    }

    @Override
    public List<Response> handle(String fromLink, List<Request> requests, int currentTier, int targetTier) {
        Throwable failure;
        try {
            Future<List<Response>> future = getPool(targetTier).enqueueBatch(targetTier, this, requests);
            // Lets a waiting fork-join worker's pool start a spare thread, instead of losing a
            // worker while this waits.
            if (compensate) {
                ForkJoinPool.managedBlock(new ForkJoinPool.ManagedBlocker() {
                    @Override
                    public boolean block() throws InterruptedException {
                        try {
                            // Only waits. The failure is read from the future again below.
                            future.get();
                        } catch (ExecutionException e) {
                            // thrown again by the get below
                        }
                        // True means no further blocking is needed.
                        return true;
                    }

                    @Override
                    public boolean isReleasable() {
                        return future.isDone();
                    }
                });
            }
            return future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
            failure = e;
        } catch (ExecutionException e) {
            failure = e.getCause();
        }
        // One error response per request, so the caller still gets a list of the same size.
        return ErrorResponse.listOf(requests.size(), getName() + " failed to execute the batch", failure);
    }

    @Override
    public void handleMessage(String fromLink, List<Message> messages, int currentTier, int targetTier) {
        // Messages are not awaited. The future is dropped, so failures are not reported to the
        // sender.
        getPool(targetTier).enqueueBatch(targetTier, this, messages);
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public TransactionExecutor getTransactionExecutor() {
        return transactionExecutor;
    }

    @Override
    public void shutdown() {
        // Tier pools are not stopped here, only the pool this executor created.
        if (ownPool != null) {
            ownPool.shutdown();
        }
    }

    /**
     * The probe this executor reports into.
     */
    public Probe getProbe() {
        return probe;
    }

    @Override
    public void instrument(Probe probe) {
        // The transaction executor gets the same probe, so both report into one place.
        this.probe = probe;
        transactionExecutor.instrument(probe);
    }

    /**
     * Samples the name, which marks this executor in the profile, and the transaction counts.
     */
    @Override
    public void sample() {
        probe.sample("name", getName());
        transactionExecutor.sample();
    }
}
