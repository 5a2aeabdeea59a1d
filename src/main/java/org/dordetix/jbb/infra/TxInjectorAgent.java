package org.dordetix.jbb.infra;

import java.util.Collections;
import java.util.List;

import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.infra.request.PerformanceInfoRequest;
import org.dordetix.jbb.infra.response.NoPerformanceInfoResponse;
import org.dordetix.jbb.infra.response.TxInjectorPerformanceInfoResponse;
import org.dordetix.jbb.infra.snapshot.SnapshotInfo;
import org.dordetix.jbb.infra.txinjector.TxInjectorPerfromanceDataCollector;
import org.dordetix.jbb.infra.validation.ValidationAgent;
import org.dordetix.jbb.infra.validation.ValidationTxInjectorAgent;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Represents the injector that sends the requests to the business logic behind.
 */
public class TxInjectorAgent extends AbstractAgent {

	private TxInjector driver;

	private final String groupID;
	private final String jvmID;
	private final TxInjectorPerfromanceDataCollector performanceData;

	/**
	 * Creates a new (transaction) injector agent.
	 *
	 * @param groupID the group id for the agent.
	 * @param jvmID the JVM id for the agent.
	 */
	public TxInjectorAgent(String groupID, String jvmID) {
		super(groupID, jvmID, AgentType.TXINJECTOR);
		this.groupID = groupID;
		this.jvmID = jvmID;

		performanceData = new TxInjectorPerfromanceDataCollector();
	}

	/**
	 * Instruments the driver and the interconnect when their profiling is enabled.
	 *
	 * @param probe the agent probe
	 */
	@Override
	protected void instrumentInner(Probe probe) {
		if (JbbProperties.getInstance().isTxInjectorProfilingEnabled()) {
			// The driver stays null until init and again after terminate, so the probe is skipped
			// then.
			if (driver != null) {
				driver.instrument(probe.getChild("driver"));
			}
		}

		if (JbbProperties.getInstance().isInterconnectProfilingEnabled()) {
			getLink().instrument(probe.getChild("interconnect"));
		}
	}

	/**
	 * Samples the driver and the interconnect when their profiling is enabled.
	 */
	@Override
	protected void sampleInner() {
		if (JbbProperties.getInstance().isTxInjectorProfilingEnabled()) {
			if (driver != null) {
				driver.sample();
			}
		}

		if (JbbProperties.getInstance().isInterconnectProfilingEnabled()) {
			getLink().sample();
		}
	}

	@Override
	protected List<SnapshotInfo> snapshot() {
		// no snapshot actions are done here.
		return Collections.emptyList();
	}

	@Override
	protected void snapshotCommit() {
		// no snapshot actions are done here
	}

	@Override
	protected void snapshotPurge() {
		// no snapshot actions are done here
	}

	public String getJVMID() {
		return jvmID;
	}

	public String getGroupID() {
		return groupID;
	}

	/**
	 * @see AbstractAgent#handleRequest(Request)
	 */
	@Override
	protected Response handleRequest(Request request) {
		if (request instanceof PerformanceInfoRequest) {
			// A request that comes before init or after terminate gets NoPerformanceInfoResponse
			// instead of data.
			if (driver != null) {
				PerformanceInfoRequest r = (PerformanceInfoRequest) request;
				TxInjectorPerformanceData data = driver.pollPerformanceData(r.isPurgeRT(), r.isRequestRT());
				data.setAgentTime(agentTime.getElapsedNsecs());
				return new TxInjectorPerformanceInfoResponse(data);
			}

			return new NoPerformanceInfoResponse();
		}
		return new ErrorResponse("TxInjector does not how to deal with this request: " + request);
	}

	@Override
	protected void init() {
		// The TxInjector is registered on the agent link before init, and init then registers its
		// own driver.
		driver = new TxInjector(name + ".I");
		link.register(driver);
		driver.init(performanceData);
	}

	@Override
	protected void runAt(float IR) {
		if (driver != null) {
			driver.setIR(IR);
			// The rate is set before the driver starts, so the first requests already use the new
			// IR.
			driver.ensureRunning();
		}
	}

	@Override
	protected void stop() {
		if (driver != null) {
			driver.shutdown();
		}
	}

	/**
	 * Opens the agent and registers its validation agent.
	 */
	@Override
	public void open() {
		super.open();
		// A new validation agent is registered every time open is called.
		ValidationAgent validationAgent = new ValidationTxInjectorAgent(this);
		link.register(validationAgent);
	}

	/**
	 * Terminates the agent.
	 */
	@Override
	protected void terminate() {
		if (driver != null) {
			// The driver is taken off the link and then set to null, so later requests, samples
			// and runAt calls see no driver.
			link.deregister(driver);
			driver.shutdown();
			driver = null;
		}
		// A GC is forced only in non-composite runs.
		if (!JbbProperties.getInstance().getRunCategory().isComposite()) {
			GC.forceGC();
		}
	}
}
