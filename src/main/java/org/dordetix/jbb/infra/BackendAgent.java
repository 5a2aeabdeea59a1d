/*
 * Hosts the supermarkets, suppliers, headquarters and order fulfillments assigned to one backend
 * JVM and drives their lifecycle. init builds and starts the tiers, then runs one creation task
 * per entity on the agent pool, each restoring its storage from the snapshot manager. After all
 * tasks complete, it gathers the entities into allExecutors and registers each with the link,
 * together with a drainer that flushes on the configured tier. handleRequest, instrumentInner,
 * sampleInner and snapshot walk these shared lists, and allExecutors is filled only after every
 * creation task has completed. stop and terminate shut down executors and tiers, and terminate
 * also empties the lists.
 */
package org.dordetix.jbb.infra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import org.dordetix.jbb.core.Conventions;
import org.dordetix.jbb.core.Topology;
import org.dordetix.jbb.core.comm.ConnectionClient;
import org.dordetix.jbb.core.comm.MessageDrainer;
import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.comm.Uplink;
import org.dordetix.jbb.core.executor.BatchExecutor;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.core.threadpools.Pool;
import org.dordetix.jbb.core.threadpools.ThreadUtils;
import org.dordetix.jbb.core.threadpools.Tiers;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.db.Storage;
import org.dordetix.jbb.infra.request.PerformanceInfoRequest;
import org.dordetix.jbb.infra.response.BackendPerformanceInfoResponse;
import org.dordetix.jbb.infra.response.NoPerformanceInfoResponse;
import org.dordetix.jbb.infra.snapshot.SnapshotInfo;
import org.dordetix.jbb.infra.snapshot.SnapshotManager;
import org.dordetix.jbb.infra.snapshot.SnapshotManagerFactory;
import org.dordetix.jbb.infra.validation.ValidationAgent;
import org.dordetix.jbb.infra.validation.ValidationBackendAgent;
import org.dordetix.jbb.of.OrderFulfillment;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.storage.SupermarketStorage;
import org.dordetix.jbb.sp.SP;
import org.dordetix.jbb.sp.storage.SupplierStorage;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Backend agent defines JVM instance that hosts Supermarkets, Headquarters and Suppliers.
 *
 */
public class BackendAgent extends AbstractAgent {

    // list of supermarkets
    private final List<SM> supermarkets = Collections.synchronizedList(new ArrayList<SM>());
    // list of suppliers
    private final List<SP> suppliers = Collections.synchronizedList(new ArrayList<SP>());
    /**
     * Synchronized like the other entity lists, because the creation tasks in init add to them
     * concurrently from pool threads.
     */
    private final List<HQ> headquarters ;
    private final List<OrderFulfillment> orderFulfillments ;
    // all executors hosted by this backend
    private final List<BatchExecutor> allExecutors = Collections.synchronizedList(new ArrayList<BatchExecutor>());

    private final Logger logger = Logger.getLogger("org.dordetix.jbb." + name);
    /**
     * Reads each entity's storage during init, and later writes, commits and purges snapshots; the
     * marshaller comes from JbbProperties.
     */
    private final SnapshotManager snapshots;

    /**
     * Volatile because init replaces it while creation tasks and drainers read it from other
     * threads.
     */
    private volatile Tiers tiers;

    /**
     * Tiers are created here so the field is never null before init replaces it with a started
     * instance.
     */
    public BackendAgent(String groupID, String jvmID) {
        super(groupID, jvmID, AgentType.BACKEND);
        orderFulfillments = Collections.synchronizedList(new ArrayList<OrderFulfillment>());
        headquarters = Collections.synchronizedList(new ArrayList<HQ>());
        snapshots = new SnapshotManagerFactory().newManager(JbbProperties.getInstance().getSnapshotMarshaller());
        tiers = new Tiers(name);
    }

    @Override
    protected Response handleRequest(final Request request) {
        // Only performance-info requests are served; anything else gets an ErrorResponse.
        if (request instanceof PerformanceInfoRequest) {
            BackendPerformanceData data = new BackendPerformanceData();
            if (allExecutors.isEmpty()) {
                //No executors yet instantiated, no performance data available.
                return new NoPerformanceInfoResponse();
            }

            //Processed counts per tier
            for (int c = 1; c < tiers.getMax(); c++) {
                // Tier indexes run from 1 up to getMax() minus one; with a getMax() of 4, the
                // counts of tiers 1, 2 and 3 are reported under their Conventions tier names.
                Pool pool = tiers.get(c);
                data.add(Conventions.getTierName(c), pool.getProcessedCount());
            }
            //HQ related countings...
            for (HQ hq : headquarters) {
                // The HQStatistics overload of add files these under the receipt map, separate
                // from the pool counts.
                data.add(hq.getName(), hq.getStatistics());
            }

            // agentTime is inherited; its elapsed nanoseconds travel with the counts.
            data.setAgentTime(agentTime.getElapsedNsecs());
            return new BackendPerformanceInfoResponse(data);
        }

        return new ErrorResponse("Backend does not how to deal with this request: "+ request);
    }

    @Override
    protected void runAt(float IR) {
        // noop
    }

    @Override
    protected void init() {
        // A fresh Tiers is built and started before any task runs, because each entity is
        // constructed with the tiers it will execute on.
        tiers = new Tiers(name);
        tiers.start();


        List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
        //==== init this entity (e.g. HQ, SP, SM'es) and register with the link (interconnect)
        Topology topology = new Topology();

        // A null HQ name means this backend hosts neither a headquarters nor an order fulfillment.
        final String hqName = topology.getHQforBackend(name);
        if (hqName != null) {  //init HQ parts
            tasks.add(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    try {
                        // The OF and the HQ are built in one task, OF first, so the HQ is created
                        // with its OF's name; for an HQ named X the OF is X.OF.
                        final String ofName = hqName + ".OF";
                        logger.info("OrderFulfilment init: " + ofName);
                        orderFulfillments.add(new OrderFulfillment(tiers, ofName, hqName));

                        logger.info("HQ init: " + hqName);
                        headquarters.add(new HQ(tiers, hqName, ofName, (Storage) snapshots.read(hqName)));

                        return null;
                    } catch (Exception e) {
                        // HQ failures are rewrapped with an HQ-specific message; the SM and SP
                        // tasks let their exceptions propagate as thrown.
                        throw new IllegalStateException("Exception during HQ init", e);
                    }
                }
            });
        }

        for (final String smName : topology.getSMforBackend(name)) {
            // The target HQ is looked up on the calling thread, so each task captures only final
            // strings.
            final String targetHq = topology.getHQNameForSM(smName);
            tasks.add(new Callable<Object>() {
                @Override
                public Void call() throws Exception {
                    logger.info("SM init: " + smName + "(target " + targetHq + ")");
                    supermarkets.add(new SM(tiers, smName, targetHq, (SupermarketStorage) snapshots.read(smName)));
                    return null;
                }
            });
        }

        for (final String spName : topology.getSPforBackend(name)) {
            tasks.add(new Callable<Object>() {
                @Override
                public Void call() throws Exception {
                    logger.info("SP init: " + spName);
                    suppliers.add(new SP(tiers, spName, (SupplierStorage) snapshots.read(spName)));
                    return null;
                }
            });
        }

        //execute and wait for init completion
        try {
            // Blocks until all creation tasks finish; a task failure that
            // ThreadUtils.checkForException reports as ExecutionException is rethrown as
            // IllegalStateException, aborting init.
            ThreadUtils.checkForException(pool.invokeAll(tasks));
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        }

        // allExecutors is filled only now, once every entity exists, in SM, HQ, OF, SP order; stop
        // and terminate later shut executors down in this order.
        allExecutors.addAll(supermarkets);
        allExecutors.addAll(headquarters);
        allExecutors.addAll(orderFulfillments);
        allExecutors.addAll(suppliers);

        final int tierToDrainWith = JbbProperties.getInstance().getMessageBufferDrainTier();
        // Resolved once, so every drain call flushes through the same pool.
        final Pool drainerPool = tiers.get(tierToDrainWith);

        // Flush buffered messages of a link on the configured drain tier
		MessageDrainer drainer = new MessageDrainer() {
			@Override
			public void drain(final Uplink link) {
                // The flush is submitted through the drain tier pool's assistExecute, and
                // flushMessages is given that same tier index.
                drainerPool.assistExecute(new Runnable() {
                    @Override
                    public void run() {
                        link.flushMessages(tierToDrainWith);
                    }
                });
			}
		};

		// One shared drainer serves every client; registration comes after all entities are
		// created, HQs first, then OFs, SMs and SPs.
		for (ConnectionClient client : headquarters) {
			link.register(client, drainer);
		}

		for (ConnectionClient client : orderFulfillments) {
			link.register(client, drainer);
		}

		for (ConnectionClient client : supermarkets) {
			link.register(client, drainer);
		}

		for (ConnectionClient client : suppliers) {
			link.register(client, drainer);
		}
	}

    @Override
    protected void stop() {
        // stop executors and tiers
        for (BatchExecutor executor : allExecutors) {
            // Executors are shut down before the tiers that run them; terminate uses the reverse
            // order.
            executor.shutdown();
        }
        tiers.shutdown();
    }

    @Override
    public void open() {
        super.open();
        // The validation agent is registered on the link after the base open has run, and is given
        // this backend.
        ValidationAgent validationAgent = new ValidationBackendAgent(this);
        link.register(validationAgent);
    }

    @Override
    protected void terminate() {
        // Unlike stop, terminate also deregisters each executor from the link and clears every
        // list, so a later init starts from empty lists.
        tiers.shutdown();
        for (BatchExecutor executor : allExecutors) {
            executor.shutdown();
            link.deregister(executor);
        }
        allExecutors.clear();
        supermarkets.clear();
        suppliers.clear();
        headquarters.clear();
        orderFulfillments.clear();

        if(!JbbProperties.getInstance().getRunCategory().isComposite()){
            // A forced GC runs unless the run category is composite.
            GC.forceGC();
        }
    }

    @Override
    protected void instrumentInner(Probe probe) {
        // Per-executor probes, each named after its executor, are added only when backend
        // profiling is on, and the interconnect probe only when interconnect profiling is on;
        // tiers are always instrumented.
        if (JbbProperties.getInstance().isBackendProfilingEnabled()) {
            for (BatchExecutor executor : allExecutors) {
                executor.instrument(probe.getChild(executor.getName()));
            }
        }
        if (JbbProperties.getInstance().isInterconnectProfilingEnabled()) {
            getLink().instrument(probe.getChild("interconnect"));
        }
        tiers.instrument(probe);
    }

    @Override
    protected void sampleInner() {
        // Follows the same profiling switches as instrumentInner.
        if (JbbProperties.getInstance().isBackendProfilingEnabled()) {
            for (BatchExecutor executor : allExecutors) {
                executor.sample();
            }
        }
        if (JbbProperties.getInstance().isInterconnectProfilingEnabled()) {
            getLink().sample();
        }
        tiers.sample();
    }

    @Override
    protected List<SnapshotInfo> snapshot() {
        // An empty list is returned when snapshots are disabled or the wait is interrupted.
        if (JbbProperties.getInstance().isSnapshotsEnabled()) {
            // One snapshot task for each SM, SP and HQ runs on the agent pool; order fulfillments
            // get no snapshot here.
            List<Callable<SnapshotInfo>> tasks = new ArrayList<Callable<SnapshotInfo>>();
            for (final SM sm : supermarkets) {
                tasks.add(new Callable<SnapshotInfo>() {
                    @Override
                    public SnapshotInfo call() throws Exception {
                        return snapshots.snapshot(sm.getName(), sm.getStorage());
                    }
                });
            }

            for (final SP sp : suppliers) {
                tasks.add(new Callable<SnapshotInfo>() {
                    @Override
                    public SnapshotInfo call() throws Exception {
                        return snapshots.snapshot(sp.getName(), sp.getStorage());
                    }
                });
            }

            for (final HQ hq : headquarters) {
                tasks.add(new Callable<SnapshotInfo>() {
                    @Override
                    public SnapshotInfo call() throws Exception {
                        return snapshots.snapshot(hq.getName(), hq.getStorage());
                    }
                });
            }

            try {
                List<Future<SnapshotInfo>> results = pool.invokeAll(tasks);
                List<SnapshotInfo> infos = new ArrayList<SnapshotInfo>();
                // Futures are read in list order, so infos follow the task order SM, SP, HQ; get
                // rethrows a task failure as ExecutionException.
                for (Future<SnapshotInfo> f : results) {
                    infos.add(f.get());
                }
                return infos;

            } catch (ExecutionException e) {
                throw new IllegalStateException(e);

            } catch (InterruptedException e) {
                // Restores the interrupt flag and falls through to the empty list.
                Thread.currentThread().interrupt();
            }
        }
        return Collections.emptyList();
    }

    @Override
    protected void snapshotCommit() {
        if (JbbProperties.getInstance().isSnapshotsEnabled()) {
            // Like snapshot, does nothing when snapshots are disabled.
            snapshots.commitAll();
        }
    }

    @Override
    protected void snapshotPurge() {
        if (JbbProperties.getInstance().isSnapshotsEnabled()) {
            snapshots.purgeAll();
        }
    }

    public Collection<HQ> getHeadquarters() {
        // Read-only views of the live synchronized lists, so later changes by init or terminate
        // show through.
        return Collections.unmodifiableCollection(headquarters);
    }

    public Collection<SM> getSupermarkets() {
        return Collections.unmodifiableCollection(supermarkets);
    }
}
