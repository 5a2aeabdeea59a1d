/*
 * Receives log chunks sent by other agents and writes them through the run data writer, while
 * tracking for each sending agent which file types are still being copied. handle() writes each
 * data frame and, on a final frame, removes that file type from the sender's set in the shared
 * state map. await() runs one polling task per agent; each task pings its agent once a second and
 * stops when that agent's set is empty or the ping is not answered with an OK response.
 */
package org.dordetix.jbb.infra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.dordetix.jbb.core.Conventions;
import org.dordetix.jbb.core.collections.CollectionUtils;
import org.dordetix.jbb.core.collections.ConcurrentCreateHashMap;
import org.dordetix.jbb.core.collections.CreateMap;
import org.dordetix.jbb.core.collections.UnaryFunction;
import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.threadpools.ThreadUtils;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.infra.request.PingRequest;
import org.dordetix.jbb.infra.request.TransferLogChunkRequest;
import org.dordetix.jbb.reporter.RunDataWriter;
import org.dordetix.jbb.util.InstanceFactory;

/**
 * Transfers logs from components to the controller.
 */
public class TransferLogsReceiverAgent extends TransferLogsAgent {

	/** File types still being copied, per sending agent */
	private final CreateMap<String, Set<TransferFileType>> state = new ConcurrentCreateHashMap<String, Set<TransferFileType>>(
			new InstanceFactory<Set<TransferFileType>>() {
				private static final long serialVersionUID = 267906398925776297L;
				@Override
				public Set<TransferFileType> getInstance() {
					// A new agent's set starts with every file type, LOG and OUTPUT, so both final
					// frames must arrive before it is empty; the set is synchronized because
					// handle() removes from it while await tasks read it.
					return Collections.synchronizedSet(EnumSet.allOf(TransferFileType.class));
				}
			});

	private final RunDataWriter runDataWriter;
	private final String prefix;

	/**
	 * @param prefix the agent name to attach
	 * @param runDataWriter the writer that stores the received data
	 */
	public TransferLogsReceiverAgent(String prefix, RunDataWriter runDataWriter) {
		super(Conventions.getTransferLogsAgentName(prefix));
		this.runDataWriter = runDataWriter;
		this.prefix = prefix;
	}

	@Override
	protected void process(Frame f) {
		// Frames made when the local streams close carry no data and are skipped here.
		if (f.data != null)
			runDataWriter.write(prefix, f.data, f.type);
	}

	@Override
	public List<Response> handle(String from, List<Request> requests, int currentTier, int targetTier) {
		List<Response> result = new ArrayList<Response>();
		for (Request r : requests) {
			if (r instanceof TransferLogChunkRequest) {
				TransferLogChunkRequest req = (TransferLogChunkRequest) r;
				TransferFileType type = req.getFrame().type;
				if (req.getFrame().isFinal) {
					logger.info("Copying " + type + " from agent " + from + " completed");
					// Removing a type that is already gone changes nothing, so a repeated final
					// frame is harmless.
					state.getOrCreate(from).remove(type);
				} else {
					// Data is stored under the agent name carried in the request, not under the
					// connection name in from.
					runDataWriter.write(req.getAgentName(), req.getFrame().data, type);
				}
				// Each request gets exactly one response, in the same order as the requests.
				result.add(new OkResponse());
				continue;
			}
			result.add(new ErrorResponse("Unknown request"));
			logger.info("Unknown request from agent: " + r);
		}
		return result;
	}

	/**
	 * Waits until log files are copied from components at shutdown, or until
	 * an agent stops answering pings.
	 *
	 * @param agents the collection of the agents' name
	 */
	public void await(Collection<String> agents) {
		if (agents.isEmpty())	// Nothing to do
			return;
		Screen.println("Waiting for Agents to complete log sending...");
		Collection<? extends Callable<Object>> tasks = CollectionUtils.map(agents, new UnaryFunction<String, AwaitTask>() {
			@Override
			public AwaitTask apply(String value) {
				return new AwaitTask(value);
			}
		});
		// The pool has one thread per processor, so with more agents than processors some tasks
		// wait for a free thread.
		final ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		try {
			// invokeAll blocks until every task has returned.
			ThreadUtils.checkForException(service.invokeAll(tasks));
			Screen.println("Copying logs from Agents completed");
		} catch (ExecutionException e) {
			logger.severe("Unexpected ExecutionException: " + e);
		} catch (InterruptedException e) {
			logger.info("Copying logs from Agents interrupted");
			Screen.println("Copying logs from Agents interrupted");
			// The interrupt flag is restored so that callers further up can still see it.
			Thread.currentThread().interrupt();
		} finally {
			// Runs on every path, so the pool's threads are always released.
			ThreadUtils.terminatePool(service);
		}
	}

	/**
	 * This task waits for completion of copying log files from {@code agent},
	 * that was submitted through constructor, with a {@code WAIT_MSEC}
	 * milliseconds interval between pings of the agent
	 */
	public class AwaitTask implements Callable<Object> {
		private final String agent;
		private static final int WAIT_MSEC = 1000;
		public AwaitTask(String agentName) {
			// The converted name is used both as the ping target and as the key into the state
			// map.
			this.agent = Conventions.getTransferLogsAgentName(agentName);
		}

		@Override
		public Object call() throws Exception {
			while (true) {
				// The state check comes before the ping result, so an agent whose copying has
				// finished counts as completed even if its ping failed.
				Response r = getLink().sendRequest(agent, 0, new PingRequest());
				if (state.getOrCreate(agent).isEmpty()) {
					logger.info("Copying logs from agent " + agent + " completed");
					return null;
				} else if (!(r instanceof OkResponse)) {
					logger.info("Agent " + agent + " has not answered, stop copying logs from it");
					return null;
				}
				try {
					// An interrupt during the wait ends this task quietly, the same way as
					// completion.
					Thread.sleep(WAIT_MSEC);
				} catch (InterruptedException e) {
					return null;
				}
			}
		}
	}
}
