package org.dordetix.jbb.reporter.tasks;

import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.dordetix.jbb.core.threadpools.PoolPerfomanceData;
import org.dordetix.jbb.reporter.RegexpVisitor;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;
import org.dordetix.jbb.reporter.Timeline;

/**
 * Renders per-second timelines of the IR produced by TX injectors (successful
 * and failed) and the PR handled by backend pools (total processed and
 * successful)
 **/
public class IRPRTask extends AbstractReporterTask {

	private static final long serialVersionUID = -5481678586226561913L;
	private final SourceData data;
	private final ParseAttributes parseAttrsTask;

	/**
	 * @param reporter       parent reporter component that would be notified about
	 *                       this task events
	 * @param data           origin data to process
	 * @param parseAttrsTask a task that represents list of all attributes names
	 */
	public IRPRTask(Reporter reporter, SourceData data, ParseAttributes parseAttrsTask) {
		super(reporter, "IR/PR statistics");
		this.data = data;
		this.parseAttrsTask = parseAttrsTask;
	}

	@Override
	public void innerCompute() {
		if (!reporter.createResDir("images", "irpr"))
			return;

		Collection<String> attrs = join(parseAttrsTask);
		Map<String, RegexpVisitor> visitors = new HashMap<>();
		// The totalPR and PR visitors match the same attribute but take different fields from
		// PoolPerfomanceData. Values of any other type become null.
		visitors.put("totalPR", new RegexpVisitor(attrs, "controller.backend(.*).processedCount") {
			@Override
			protected Double toDouble(Object val) {
				if (val != null && val instanceof PoolPerfomanceData) {
					return (double) ((PoolPerfomanceData) val).getTotalProcessed();
				} else {
					return null;
				}
			}
		});
		visitors.put("PR", new RegexpVisitor(attrs, "controller.backend(.*).processedCount") {
			@Override
			protected Double toDouble(Object val) {
				if (val != null && val instanceof PoolPerfomanceData) {
					return (double) ((PoolPerfomanceData) val).getSuccessful();
				} else {
					return null;
				}
			}
		});
		visitors.put("successIR", new RegexpVisitor(attrs, "controller.txInjector(.*).success"));
		visitors.put("failedIR", new RegexpVisitor(attrs, "controller.txInjector(.*).failed"));
		data.runPass(visitors.values());

		Map<String, Timeline> timelines = new HashMap<>();
		for (Map.Entry<String, RegexpVisitor> e : visitors.entrySet()) {
			String value = e.getKey();
			RegexpVisitor visitor = e.getValue();
			// Cumulative counters are turned into differences between samples, which gives
			// per-second rates as the label states.
			Timeline timeline = visitor.getData().getDifference().setName(value).setValueLabel("#/sec");
			timelines.put(value, timeline);
		}
		// The map keys must match the names used in visitors.put. A wrong key yields a null
		// timeline.
		reporter.renderLine("Total IR/PR", Paths.get("irpr", "irpr").toString(), timelines.get("totalPR"),
				timelines.get("PR"), timelines.get("successIR"), timelines.get("failedIR"));
		// The tracking chart shows only successfully processed PR against successful IR.
		reporter.renderLine("TxInjector-induced IR/PR", Paths.get("irpr", "irpr-track").toString(),
				timelines.get("PR"), timelines.get("successIR"));
	}
}
