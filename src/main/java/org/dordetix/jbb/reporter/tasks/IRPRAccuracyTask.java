/*
 * Charts, for each iteration, how far the actual IR and PR deviated from the requested IR, against
 * a symmetric plus/minus accuracy band. The markers and per-iteration entries are either read back
 * from the raw file, or derived from the iteration statuses and then saved there. Deriving them
 * needs the max IR from the joined metrics task. The entries then fill four XY series, stage
 * changes and the max-jOPS iteration become vertical domain markers, and the chart is rendered
 * under images/irpr.
 */
package org.dordetix.jbb.reporter.tasks;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.Serializable;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;
import org.dordetix.jbb.core.collections.Pair;
import org.dordetix.jbb.infra.IterationLabel;
import org.dordetix.jbb.infra.IterationStatus;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;

/**
 * Renders a chart of the actual IR and PR discrepancy to the requested IR per
 * iteration, together with the accuracy bounds and markers for iteration stage
 * changes and the max-jOPS iteration
 */

public class IRPRAccuracyTask extends AbstractReporterTask {

	private static final long serialVersionUID = 8121143229812077908L;
	// process all run statistics data
	private final SourceData data;
	// task that samples and computes summary data
	private final MetricsComputeTask metricsComputeTask;

	/**
	 * @param reporter           parent reporter component that would be
	 *                           notified about this task events
	 * @param data               origin data to process
	 * @param metricsComputeTask task that samples and computes summary data
	 */
	public IRPRAccuracyTask(Reporter reporter, SourceData data,
			MetricsComputeTask metricsComputeTask) {
		super(reporter, "Render IR/PR Accuracy");
		this.data = data;
		this.metricsComputeTask = metricsComputeTask;
	}

	@Override
	protected void innerCompute() throws Throwable {
		// If the output directory cannot be created, the task returns without rendering anything.
		if (!reporter.createResDir("images", "irpr"))
			return;
		List<Pair<IterationLabel, Integer>> markers;
		List<DiscrepancyEntry> entries;
		if (inRawFile()) {
			markers = dataFromRawFile("markers");
			entries = dataFromRawFile("entries");
		} else {
			markers = new ArrayList<>();
			entries = new ArrayList<>();
			// maxIR selects which RT_CURVE iterations count as max-jOPS below; it is -1 when the
			// metrics task reports no max IR.
			long maxIR = metricsComputeTask.join().maxIRavailable()
					? metricsComputeTask.join().getMaxIR()
					: -1;
			int idxMaxIR = -1;

			IterationLabel prev = null;
			int idx = 0;
			for (IterationStatus status : data.getStatuses()) {
				// idx is 1-based and counts every status, transitions included. Skipped transition
				// iterations therefore leave gaps on the x axis rather than shifting later points.
				++idx;
				if (status.getLabel() == IterationLabel.TRANSITION)
					continue;
				// For a run of consecutive RT_CURVE iterations at maxIR, only the latest index is
				// kept. The max-jOPS marker, with a null label, is emitted at the next
				// non-transition iteration that does not match.
				if ((status.getLabel() == IterationLabel.RT_CURVE) && (status.getRequestedIR() == maxIR)) {
					idxMaxIR = idx;
				} else if (idxMaxIR > 0) {
					markers.add(new Pair<IterationLabel, Integer>(null, idxMaxIR));
					idxMaxIR = -1;
				}
				// A stage marker goes at the first non-transition iteration of each new label: for
				// example, statuses labelled A, A, B give markers at 1 and 3.
				if (prev != status.getLabel()) {
					markers.add(new Pair<>(status.getLabel(), idx));
					prev = status.getLabel();
				}
				entries.add(new DiscrepancyEntry(idx, status.getDiscrepancy(), status.getAccuracy()));
			}
			dataToRawFile("markers", markers);
			dataToRawFile("entries", entries);
		}
		XYSeriesCollection dataset = new XYSeriesCollection();
		XYSeries seriesAIR = new XYSeries("Actual IR");
		XYSeries seriesPR = new XYSeries("Actual PR");
		XYSeries seriesLowBound = new XYSeries("Low Bound");
		XYSeries seriesHighBound = new XYSeries("High Bound");
		dataset.addSeries(seriesAIR);
		dataset.addSeries(seriesPR);
		dataset.addSeries(seriesLowBound);
		dataset.addSeries(seriesHighBound);

		// minmax ends as the largest absolute value among all accuracies and plotted
		// discrepancies. Double.MIN_VALUE is the smallest positive double, so minmax stays
		// positive even with no entries.
		double minmax = Double.MIN_VALUE;
		int maxIdx = Integer.MIN_VALUE;
		for (DiscrepancyEntry entry : entries) {
			int idx = entry.iteration;
			maxIdx = Math.max(maxIdx, idx);
			// Points are added without change notification, avoiding one dataset event per point.
			seriesLowBound.add(idx, -entry.accuracy, false);
			seriesHighBound.add(idx, entry.accuracy, false);
			minmax = Math.max(minmax, entry.accuracy);
			// NaN discrepancies are left out of their series and out of minmax.
			if (!Double.isNaN(entry.discrepancy.left)) {
				seriesAIR.add(idx, entry.discrepancy.left, false);
				minmax = Math.max(minmax, Math.abs(entry.discrepancy.left));
			}
			if (!Double.isNaN(entry.discrepancy.right)) {
				seriesPR.add(idx, entry.discrepancy.right, false);
				minmax = Math.max(minmax, Math.abs(entry.discrepancy.right));
			}
		}

		JFreeChart chart = ChartFactory.createXYLineChart("IR/PR Accuracy", "Iteration",
				"Discrepancy to Requested IR", dataset, PlotOrientation.VERTICAL, true, true, false);
		chart.setBackgroundPaint(Color.white);
		chart.getLegend().setPosition(RectangleEdge.BOTTOM);

		final XYPlot plot = chart.getXYPlot();
		plot.setOutlinePaint(Color.black);
		plot.setBackgroundPaint(Color.white);
		plot.setForegroundAlpha(0.65f);
		plot.setDomainGridlinePaint(Color.gray);
		plot.setRangeGridlinePaint(Color.gray);
		plot.setDomainMinorGridlinesVisible(true);
		plot.setRangeMinorGridlinesVisible(true);
		// Indices 2 and 3 are the low and high bound series, following the order in which they
		// were added to the dataset.
		plot.getRenderer().setSeriesPaint(2, Color.GREEN);
		plot.getRenderer().setSeriesPaint(3, Color.GREEN);
		ValueAxis domainAxis = plot.getDomainAxis();
		domainAxis.setTickMarkPaint(Color.black);
		domainAxis.setLowerMargin(0.0);
		domainAxis.setUpperMargin(0.0);
		ValueAxis rangeAxis = plot.getRangeAxis();
		// The range is symmetric with a small pad: an accuracy of 0.05 and a discrepancy of -0.08
		// give -0.09 to 0.09.
		rangeAxis.setRange(-minmax - 0.01, minmax + 0.01);

		// odd alternates each marker's label between the top and bottom of the plot, so
		// neighbouring labels are staggered.
		boolean odd = false;
		for (Pair<IterationLabel, Integer> m : markers) {
			// A null label stands for the max-jOPS iteration and is drawn in red; stage markers
			// are yellow.
			String label = (m.left == null) ? "max-jOPS" : m.left.toString();
			ValueMarker marker = new ValueMarker(m.right.intValue(), (m.left == null) ? Color.RED : Color.YELLOW,
					new BasicStroke(1));
			marker.setLabel(label);
			// With maxIdx 100, a marker at 60 takes a right text anchor so its label sits to the
			// left of the line, while a marker at 40 takes a left anchor.
			marker.setLabelAnchor(odd ? RectangleAnchor.TOP : RectangleAnchor.BOTTOM);
			// markers past the middle of the chart get their labels on the left side of
			// the line
			marker.setLabelTextAnchor(m.right.intValue() > maxIdx / 2
					? (odd ? TextAnchor.TOP_RIGHT : TextAnchor.BOTTOM_RIGHT)
					: (odd ? TextAnchor.TOP_LEFT : TextAnchor.BOTTOM_LEFT));
			odd = !odd;
			plot.addDomainMarker(marker);
		}
		reporter.render(
				Paths.get(reporter.getTarget(), "images", "irpr", reporter.getFileName("irpr-accuracy")),
				chart, true);
	}

	/**
	 * One chart row per iteration. discrepancy.left feeds the actual-IR series and right feeds the
	 * actual-PR series, and either may be NaN. Entries are Serializable because the list is
	 * written with dataToRawFile.
	 */
	private static class DiscrepancyEntry implements Serializable {

		private static final long serialVersionUID = 1085534964127991512L;
		public final int iteration;
		public final Pair<Double, Double> discrepancy;
		public final double accuracy;

		public DiscrepancyEntry(int iteration, Pair<Double, Double> discrepancy, double accuracy) {
			this.iteration = iteration;
			this.discrepancy = discrepancy;
			this.accuracy = accuracy;
		}

	}
}
