/*
 * Builds the summary transaction tables for the report template. Once the executor, transaction
 * and attribute name lists are joined, it forks one throughput task and one response-time task per
 * executor and runs them in parallel. Each subtask matches its executor's per-transaction
 * attributes with regex visitors in a single pass over the source data. It writes formatted values
 * into shared maps keyed by "executor name", plus a total for each executor. After every subtask
 * has finished, the four maps are put into the reporter's parent Velocity context.
 */
package org.dordetix.jbb.reporter.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.TimeUnit;

import org.apache.velocity.VelocityContext;
import org.dordetix.jbb.reporter.DataPoint;
import org.dordetix.jbb.reporter.RegexpVisitor;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;

/**
 * Build view-model for transactions-related metrics during run. This includes
 * both success-transaction throughput and response times. For convenience it
 * spawns subtasks for each invidual thread executor, so for transactions that
 * leverage thread-pools (transaction implemented as tasks submitted to
 * thread-pool) user will be provided succees TPS for each thread
 */
public class BuildTransactionTask extends AbstractReporterTask {

	private static final long serialVersionUID = 9151873961494626376L;

	private final SourceData data;
	// list of executor names
	private Collection<String> executorNames;
	/**
	 * Joined at the start of innerCompute; its values become executorNames, which decides how many
	 * subtasks are forked.
	 */
	private final ParseExecutorNames executorNameTreeTask;
	// list of transactions names
	private Collection<String> txNames;
	private final ParseTxNamesTask txNamesTask;
	// list of all attributes names
	private Collection<String> attrs;
	private final ParseAttributes parseAttrsTask;

	/**
	 * Keyed by "<executor> <tx>" and written by the subtasks while they run in parallel, hence
	 * ConcurrentHashMap; the Total maps are keyed by executor alone, so each executor's subtask
	 * writes only its own entry there.
	 */
	private final Map<String, String> txThroughput;
	private final Map<String, String> txThroughputTotal;

	private final Map<String, String> txTime;
	private final Map<String, String> txTimeTotal;

	public BuildTransactionTask(Reporter reporter, SourceData data, ParseExecutorNames executorNameTreeTask,
			ParseTxNamesTask txNamesTask, ParseAttributes parseAttrsTask) {
		super(reporter, "Summary transaction table");
		this.data = data;
		this.executorNameTreeTask = executorNameTreeTask;
		this.txNamesTask = txNamesTask;
		this.parseAttrsTask = parseAttrsTask;
		this.txThroughput = new ConcurrentHashMap<>();
		this.txThroughputTotal = new ConcurrentHashMap<>();
		this.txTime = new ConcurrentHashMap<>();
		this.txTimeTotal = new ConcurrentHashMap<>();
	}

	@Override
	protected void innerCompute() {
		// These fields must be set before any subtask is created, because the inner tasks read
		// txNames and attrs straight from the enclosing instance.
		this.executorNames = join(executorNameTreeTask).getValues();
		this.txNames = join(txNamesTask);
		this.attrs = join(parseAttrsTask);

		List<RecursiveAction> tasks = new ArrayList<>();
		for (String executor : executorNames) {
			tasks.add(new TransactionThroughputTask(reporter, executor));
			tasks.add(new TransactionTimeTask(reporter, executor));
		}
		// The stopwatch is paused while the subtasks run, so their time is not counted as this
		// task's own. invokeAll returns only after all of them complete, so the maps are fully
		// populated before they are published below.
		stopWatch.stop();
		ForkJoinTask.invokeAll(tasks);
		stopWatch.start();

		VelocityContext context = this.reporter.getParentContext();
		context.put("txThroughput", txThroughput);
		context.put("txThroughputTotal", txThroughputTotal);
		context.put("txTime", txTime);
		context.put("txTimeTotal", txTimeTotal);
	}

	private class TransactionThroughputTask extends AbstractReporterTask {
		private static final long serialVersionUID = 9074200873562024742L;
		private final String executor;

		public TransactionThroughputTask(Reporter reporter, String executor) {
			super(reporter, "Transaction throughput for " + executor);
			this.executor = executor;
		}

		@Override
		protected void innerCompute() {
			Map<String, RegexpVisitor> visSuccess = new HashMap<>();
			for (String name : txNames) {
				visSuccess.put(name,
						new RegexpVisitor(attrs, "(.*)" + executor + ".transactions.success." + name));
			}
			data.runPass(visSuccess.values());

			double total = 0;

			for (String name : txNames) {
				RegexpVisitor visitor = visSuccess.get(name);
				String key = executor + " " + name;
				DataPoint first = visitor.getData().getFirst();
				DataPoint last = visitor.getData().getLast();
				// Throughput is the growth of the success count per second between the first and
				// last matched points, with times treated as nanoseconds: for example, 100 to 400
				// over 3,000,000,000 gives 300 * 1e9 / 3e9 = 100.00. A transaction with no data
				// gets an empty cell and adds nothing to the executor total.
				if (last != null) {
					double current = (last.getValue() - first.getValue())
							* TimeUnit.SECONDS.toNanos(1) / 
							(last.getTime() - first.getTime()) ;
					txThroughput.put(key, String.format("%.2f", current));
					total += current;
				} else {
					txThroughput.put(key, "");
				}
			}
			txThroughputTotal.put(executor, String.format("%.2f", total));
		}
	}

	private class TransactionTimeTask extends AbstractReporterTask {
		private static final long serialVersionUID = 6924984473935419167L;
		private final String executor;

		public TransactionTimeTask(Reporter reporter, String executor) {
			super(reporter, "Transaction times for " + executor);
			this.executor = executor;
		}

		@Override
		protected void innerCompute() {
			Map<String, RegexpVisitor> visTime = new HashMap<>();
			for (String name : txNames) {
				visTime.put(name, new RegexpVisitor(attrs, "(.*)" + executor + ".transactions.time." + name));
			}
			data.runPass(visTime.values());

			double total = 0;
			for (String name : txNames) {
				RegexpVisitor visitor = visTime.get(name);
				String key = executor + " " + name;
				DataPoint last = visitor.getData().getLast();
				if (last != null) {
					// The last sampled time value is converted from nanoseconds to seconds, so
					// 2,500,000,000 becomes 2.50. The executor total is the plain sum of these
					// per-transaction values.
					double current = last.getValue() / TimeUnit.SECONDS.toNanos(1);
					txTime.put(key, String.format("%.2f", current));
					total += current;
				} else {
					txTime.put(key, "");
				}
			}
			txTimeTotal.put(executor, String.format("%.2f", total));
		}
	}

}
