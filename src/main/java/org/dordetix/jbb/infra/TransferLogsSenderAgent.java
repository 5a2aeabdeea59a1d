package org.dordetix.jbb.infra;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.dordetix.jbb.core.Conventions;
import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.threadpools.SpecThreadFactory;
import org.dordetix.jbb.core.threadpools.ThreadUtils;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.infra.request.PingRequest;
import org.dordetix.jbb.infra.request.TransferLogChunkRequest;

/**
 * Transfers logs from components to the controller.
 */
public class TransferLogsSenderAgent extends TransferLogsAgent {

	private static final int BUFFER_SIZE = 10000;

	private final String prefix;
	private ExecutorService sender;
	private final BlockingQueue<Frame> frames;

	/**
	 * @param prefix the agent name to attach
	 */
	public TransferLogsSenderAgent(String prefix) {
		super(Conventions.getTransferLogsAgentName(prefix));
		this.prefix = prefix;
		// This queue is bounded: put() blocks the writer when 10000 frames are waiting,
		// until the sender makes room.
		this.frames = new ArrayBlockingQueue<Frame>(BUFFER_SIZE);
		this.sender = Executors.newSingleThreadExecutor(SpecThreadFactory.newFactory("TransferLogsSenderAgent"));
	}

	/**
	 * Enables sender task
	 */
	@Override
	public void open() {
		// The sender task starts before the streams are connected, so frames can be sent from the
		// very first write.
		sender.submit(new SenderTask());
		super.open();
	}

	/**
	 * Sends stop signal to {@code frame} queue and waits for all frames to be send
	 */
	@Override
	public void close() {
		// The secondary streams are closed first, so their last data and final frames are queued
		// before the stop frame. terminatePool then waits for the queue to drain.
		super.close();
		process(new Frame());
		ThreadUtils.terminatePool(sender, true);
	}

	@Override
	protected void process(Frame f) {
		// This is called on the thread that writes to the stream; put() waits for room
		// when the queue is full.
		try {
			frames.put(f);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public List<Response> handle(String from, List<Request> requests, int currentTier, int targetTier) {
		List<Response> result = new ArrayList<Response>();
		for (Request r : requests) {
			if (r instanceof PingRequest) {
				result.add(new OkResponse());
				continue;
			}
			result.add(new ErrorResponse("Unknown request"));
		}
		return result;
	}

	/**
	 * Processes tasks from {@code frames} queue and sends it to controller
	 * until a task that indicates, that queue must be closed, comes
	 */
	private class SenderTask implements Runnable {
		@Override
		public void run() {
			try {
				Frame next;
				// Frames are sent one at a time, in the order they were queued. The stop frame
				// ends the loop and is never sent.
				while (!(next = frames.take()).isShouldStop()) {
					getLink().sendRequest(Conventions.getTransferLogsAgentName(Conventions.getControllerLabel()),
							0, new TransferLogChunkRequest(prefix, next));
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Transfer logs agent that copies nothing.
	 */
	public static class TransferLogsSenderDummyAgent extends TransferLogsAgent {

		/**
		 * Creates the new instance of this class
		 *
		 * @param name the attached name
		 */
		public TransferLogsSenderDummyAgent(String name) {
			// The dummy agent stays registered under the transfer name, but opening it never
			// connects the streams.
			super(Conventions.getTransferLogsAgentName(name));
		}

		@Override
		public void open() {}

		@Override
		public void close() {}

		@Override
		protected void process(Frame f) {}
	}
}
