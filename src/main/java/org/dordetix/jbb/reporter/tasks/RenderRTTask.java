/*
 * Turns the response-time curve built by another task into chart images under an images/rt-curve
 * directory. The outer compute step waits for the curve, stores it in a shared field, then builds
 * a list of inner-class subtasks whose size grows with the reporter level, and runs them together.
 * Each subtask reads that shared curve, waits for the metrics result to add vertical critical-jOPS
 * and max-jOPS markers, and hands a finished JFreeChart to the reporter with a path from
 * getFileName. Three abstract bases (sonogram, percentile curves, probes ratio) fix each chart's
 * layout, and small subclasses choose the data source and label for the overall view or for one
 * business request name.
 */
package org.dordetix.jbb.reporter.tasks;

import java.awt.BasicStroke;
import java.awt.Color;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinTask;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYErrorRenderer;
import org.jfree.data.xy.CategoryTableXYDataset;
import org.jfree.data.xy.XYIntervalSeries;
import org.jfree.data.xy.XYIntervalSeriesCollection;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;
import org.dordetix.jbb.core.collections.Pair;
import org.dordetix.jbb.infra.txinjector.BusinessRequestName;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.ResponseTimeCurve;

/**
 * Top-level task that owns the shared curve and the output path; all chart subtasks are non-static
 * inner classes, so they reach curve, metricsTask and getFileName through RenderRTTask.this.
 */
public class RenderRTTask extends AbstractReporterTask {
    private static final long serialVersionUID = -1099467018444766254L;
    /**
     * Stays null until innerCompute joins curveTask; every inner task dereferences it, so inner
     * tasks must only be created and run after that assignment.
     */
    private ResponseTimeCurve curve;
    /**
     * Upstream task whose result is the curve; joined once, in innerCompute.
     */
    private final BuildTRTTask curveTask;
    /**
     * Upstream task whose result supplies the marker positions; each chart subtask joins it
     * separately.
     */
    private final MetricsComputeTask metricsTask;

    public RenderRTTask(Reporter reporter, BuildTRTTask curveTask, MetricsComputeTask metricsTask) {
        super(reporter, "Render RT");
        this.curveTask = curveTask;
        this.metricsTask = metricsTask;
    }

    @Override
    public void innerCompute() {
        // If the output directory cannot be created, the method returns before joining the curve
        // task, so no chart is rendered at all.
        if (!reporter.createResDir("images", "rt-curve")) return;

        // Must come before the subtask list is run, because every subtask reads this field.
        this.curve = join(curveTask);

        // Task count by level: level 0 gives 2 tasks, level 1 gives 4, and level 2 with 5 request
        // names gives 4 + 3 * 5 = 19.
        List<ForkJoinTask> tasks = new ArrayList<>();
        tasks.add(new RenderOverallRTCurveTask(reporter));
        tasks.add(new RenderIRByProbesTask(reporter));

        if (reporter.getLevel() > 0) {
            tasks.add(new RenderOverallSonogramTask(reporter));
            tasks.add(new RenderOverallProbesRatioTask(reporter));
        }

        if (reporter.getLevel() > 1) {
            // Three charts per request name: its sonogram, its percentile curves and its probes
            // ratio.
            for (BusinessRequestName name : curve.getRequestNames()) {
                tasks.add(new RenderIndividualSonogramTask(reporter, name));
                tasks.add(new RenderIndividualRTCurveTask(reporter, name));
                tasks.add(new RenderIndividualProbesRatioTask(reporter, name));
            }
        }

        // time spent waiting for the subtasks is not counted for this task
        stopWatch.stop();
        // invokeAll forks the whole list and returns only after every subtask has finished; an
        // exception thrown by any subtask is rethrown here.
        ForkJoinTask.invokeAll(tasks);
        stopWatch.start();
    }

    /**
     * Base for scatter charts of raw response-time samples against IR; subclasses choose which
     * samples and the label used in the file name.
     */
    public abstract class RenderSonogramTask extends AbstractReporterTask {
        private static final long serialVersionUID = 8680768862781619177L;

        public RenderSonogramTask(Reporter reporter, String description) {
            super(reporter, description);
        }

        /**
         * This method produces array of response times for given IR
         */
        protected abstract double[] getRTSamples(long ir);

        /**
         * This method provides label for chart and file name
         */
        protected abstract String getLabel();

        @Override
        public void innerCompute() {
            XYSeriesCollection dataset = new XYSeriesCollection();
            XYSeries series = new XYSeries("RT");
            dataset.addSeries(series);
            // Many samples share one IR, so the series holds duplicate x values; with 3 IRs and
            // 1000 samples each, the series gets 3000 points.
            for (Long ir : curve.getIRs()) {
                double[] rtSamples = getRTSamples(ir);
                // An IR without samples is skipped, leaving a vertical gap in the scatter instead
                // of failing.
                if (rtSamples == null) continue;
                // The false flag stops the series from firing a change event for each point while
                // it is filled.
                for (double d : rtSamples)
                    series.add(ir.longValue(), d, false);
            }
            // Legend, tooltips and URLs are all off for the sonogram.
            JFreeChart chart = ChartFactory.createScatterPlot("", curve.getIrName(), "Response time, usec",
                    dataset, PlotOrientation.VERTICAL, false, false, false);
            chart.setBackgroundPaint(Color.white);
            XYPlot plot = chart.getXYPlot();
            plot.setBackgroundPaint(Color.black);
            // Each point is almost transparent, so on the black background only areas where many
            // samples overlap show up as bright green.
            plot.setForegroundAlpha(0.01f);
            plot.setDomainGridlinePaint(Color.gray);
            plot.setRangeGridlinePaint(Color.gray);
            plot.setDomainMinorGridlinesVisible(true);
            plot.setRangeMinorGridlinesVisible(true);
            plot.getRenderer().setSeriesPaint(0, Color.GREEN);
            ValueAxis domainAxis = plot.getDomainAxis();
            domainAxis.setTickMarkPaint(Color.black);
            domainAxis.setLowerMargin(0);
            domainAxis.setUpperMargin(0);
            // Replaces the default linear range axis so response times spanning several orders of
            // magnitude fit on one chart.
            ValueAxis rangeAxis = new LogarithmicAxis("Response time, usec");
            plot.setRangeAxis(rangeAxis);
            rangeAxis.setTickMarkPaint(Color.black);

            // Blocks until the metrics task is done; a marker is drawn only when the result
            // reports that value as available.
            MetricsComputeTask.Result metrics = join(metricsTask);
            if (metrics.criticalIRavailable()) {
                ValueMarker marker = new ValueMarker(metrics.getCriticalIR(), Color.ORANGE, new BasicStroke(2.0f));
                marker.setLabel("critical-jOPS");
                marker.setLabelPaint(Color.WHITE);
                marker.setLabelAnchor(RectangleAnchor.TOP);
                marker.setLabelTextAnchor(TextAnchor.TOP_CENTER);
                plot.addDomainMarker(marker);
            }
            if (metrics.maxIRavailable()) {
                ValueMarker marker = new ValueMarker(metrics.getMaxIR(), Color.RED, new BasicStroke(2.0f));
                marker.setLabel("max-jOPS");
                marker.setLabelPaint(Color.WHITE);
                marker.setLabelAnchor(RectangleAnchor.TOP);
                marker.setLabelTextAnchor(TextAnchor.TOP_CENTER);
                plot.addDomainMarker(marker);
            }

            // The file name is the label plus "-rt", for example "overall-rt" for the overall
            // sonogram.
            reporter.render(RenderRTTask.this.getFileName(getLabel() + "-rt"), chart);
        }
    }

    /**
     * Base for percentile charts: for each IR it draws min, median, 90th, 95th, 99th percentile
     * and max as points with vertical error bars.
     */
    public abstract class RenderRTCurvesTask extends AbstractReporterTask {
        private static final long serialVersionUID = -6775317815393925150L;

        public RenderRTCurvesTask(Reporter reporter, String description) {
            super(reporter, description);
        }

        /**
         * This method provides percentile levels for given IR
         */
        protected abstract ResponseTimeCurve.PercentileValues getPercentileLevels(long ir);

        /**
         * This method provides label for chart and file name
         */
        protected abstract String getLabel();

        @Override
        public void innerCompute() {
            XYIntervalSeriesCollection dataset = new XYIntervalSeriesCollection();
            XYIntervalSeries min = new XYIntervalSeries("min");
            XYIntervalSeries p50 = new XYIntervalSeries("median");
            XYIntervalSeries p90 = new XYIntervalSeries("90-th percentile");
            XYIntervalSeries p95 = new XYIntervalSeries("95-th percentile");
            XYIntervalSeries p99 = new XYIntervalSeries("99-th percentile");
            XYIntervalSeries max = new XYIntervalSeries("max");
            // Series are added in this order, so min is series 0 and max is series 5 for the
            // renderer and legend.
            dataset.addSeries(min);
            dataset.addSeries(p50);
            dataset.addSeries(p90);
            dataset.addSeries(p95);
            dataset.addSeries(p99);
            dataset.addSeries(max);
            // When a subclass returns null for an IR, that IR is skipped in all six series.
            for (Long ir : curve.getIRs()) {
                ResponseTimeCurve.PercentileValues levels = getPercentileLevels(ir);

                if (levels == null) continue;
                // Level 0 is taken as the minimum and level 100 as the maximum; in each pair, left
                // is the value and right is a spread that is scaled by SIGMAS.
                Pair<Double, Double> minP = levels.get(0);
                Pair<Double, Double> p50p = levels.get(50);
                Pair<Double, Double> p90p = levels.get(90);
                Pair<Double, Double> p95p = levels.get(95);
                Pair<Double, Double> p99p = levels.get(99);
                Pair<Double, Double> maxP = levels.get(100);

                // Error bars reach this many multiples of the pair's right value on each side of
                // the left value.
                final int SIGMAS = 6;

                // The x interval has zero width, so only a vertical bar is drawn; e.g. left 5000,
                // right 1000 gives y 5000, low max(1000, -1000) = 1000, high 11000, so the low end
                // never drops below 1000 and stays positive for the logarithmic axis.
                if (minP != null)
                    min.add(ir, ir, ir, minP.left, Math.max(1000, minP.left - SIGMAS * minP.right), minP.left + SIGMAS * minP.right);
                // A missing percentile leaves a gap only in its own series; the other series at
                // the same IR are still filled.
                if (p50p != null)
                    p50.add(ir, ir, ir, p50p.left, Math.max(1000, p50p.left - SIGMAS * p50p.right), p50p.left + SIGMAS * p50p.right);
                if (p90p != null)
                    p90.add(ir, ir, ir, p90p.left, Math.max(1000, p90p.left - SIGMAS * p90p.right), p90p.left + SIGMAS * p90p.right);
                if (p95p != null)
                    p95.add(ir, ir, ir, p95p.left, Math.max(1000, p95p.left - SIGMAS * p95p.right), p95p.left + SIGMAS * p95p.right);
                if (p99p != null)
                    p99.add(ir, ir, ir, p99p.left, Math.max(1000, p99p.left - SIGMAS * p99p.right), p99p.left + SIGMAS * p99p.right);
                if (maxP != null)
                    max.add(ir, ir, ir, maxP.left, Math.max(1000, maxP.left - SIGMAS * maxP.right), maxP.left + SIGMAS * maxP.right);
            }

            // Unlike the sonogram, legend and tooltips are on here.
            JFreeChart chart = ChartFactory.createXYLineChart("", curve.getIrName(), "Response time, usec",
                    dataset, PlotOrientation.VERTICAL, true, true, false);
            chart.setBackgroundPaint(Color.white);
            chart.getLegend().setPosition(RectangleEdge.BOTTOM);
            XYPlot plot = chart.getXYPlot();
            plot.setBackgroundPaint(Color.white);
            plot.setForegroundAlpha(0.65f);
            plot.setDomainGridlinePaint(Color.gray);
            plot.setRangeGridlinePaint(Color.gray);
            plot.setDomainMinorGridlinesVisible(true);
            plot.setRangeMinorGridlinesVisible(true);
            ValueAxis domainAxis = plot.getDomainAxis();
            domainAxis.setTickMarkPaint(Color.black);
            domainAxis.setLowerMargin(0);
            domainAxis.setUpperMargin(0);
            // The logarithmic range axis is why the lower end of each error bar is clamped to a
            // positive value above.
            ValueAxis rangeAxis = new LogarithmicAxis("Response time, usec");
            plot.setRangeAxis(rangeAxis);
            // XYErrorRenderer replaces the default line renderer so the y intervals built above
            // are drawn as error bars.
            plot.setRenderer(new XYErrorRenderer());

            // Same marker logic as the sonogram, but without white label paint because this plot's
            // background is white.
            MetricsComputeTask.Result metrics = join(metricsTask);
            if (metrics.criticalIRavailable()) {
                ValueMarker marker = new ValueMarker(metrics.getCriticalIR(), Color.ORANGE, new BasicStroke(2.0f));
                marker.setLabel("critical-jOPS");
                marker.setLabelAnchor(RectangleAnchor.TOP);
                marker.setLabelTextAnchor(TextAnchor.TOP_CENTER);
                plot.addDomainMarker(marker);
            }
            if (metrics.maxIRavailable()) {
                ValueMarker marker = new ValueMarker(metrics.getMaxIR(), Color.RED, new BasicStroke(2.0f));
                marker.setLabel("max-jOPS");
                marker.setLabelAnchor(RectangleAnchor.TOP);
                marker.setLabelTextAnchor(TextAnchor.TOP_CENTER);
                plot.addDomainMarker(marker);
            }

            // The file name is the label plus "-throughput-rt"; the third argument comes from
            // forceDataForImage, which only the overall subclass overrides.
            reporter.render(RenderRTTask.this.getFileName(getLabel() + "-throughput-rt"), chart, forceDataForImage());
        }

        /**
         * Hook passed to reporter.render; the default is false.
         */
        protected boolean forceDataForImage() {
            return false;
        }
    }

    /**
     * Base for stacked-area charts that split the request count at each IR into probes and
     * successes.
     */
    public abstract class RenderProbesRatioTask extends AbstractReporterTask {
        private static final long serialVersionUID = -5558553128289975216L;

        public RenderProbesRatioTask(Reporter reporter, String name) {
            super(reporter, name);
        }

        /**
         * Returns a pair for one IR; left is plotted as probes and right as the total that the
         * stack reaches.
         */
        protected abstract Pair<Double, Double> getValue(Long ir);

        protected abstract String getLabel();

        @Override
        protected void innerCompute() throws Throwable {
            CategoryTableXYDataset dataset = new CategoryTableXYDataset();

            // Every IR is dereferenced here, so getValue is expected to return a non-null pair for
            // each IR in the curve.
            for (Long ir : curve.getIRs()) {
                Pair<Double, Double> data = getValue(ir);
                // Stacking the difference makes the top of the area equal right: left 20 and right
                // 100 give a Probes band of 20 and a Successes band of 80, topping out at 100.
                dataset.add(ir, data.left, "Probes", false);
                dataset.add(ir, data.right - data.left, "Successes", false);
            }
            JFreeChart chart = ChartFactory.createStackedXYAreaChart("Probes/Successes", curve.getIrName(), "# of requests",
                    dataset, PlotOrientation.VERTICAL, true, true, false);
            chart.setBackgroundPaint(Color.white);
            chart.getLegend().setPosition(RectangleEdge.BOTTOM);
            // The renderer is built here but installed only after the axes are set up.
            StackedXYAreaRenderer2 br = new StackedXYAreaRenderer2();
            br.setBaseItemLabelsVisible(false);
            XYPlot plot = chart.getXYPlot();
            plot.setBackgroundPaint(Color.white);
            plot.setForegroundAlpha(0.65f);
            plot.setDomainGridlinePaint(Color.white);
            plot.setRangeGridlinePaint(Color.white);
            ValueAxis domainAxis = plot.getDomainAxis();
            domainAxis.setTickMarkPaint(Color.black);
            domainAxis.setLowerMargin(0);
            domainAxis.setUpperMargin(0);
            ValueAxis rangeAxis = plot.getRangeAxis();
            rangeAxis.setTickMarkPaint(Color.black);
            // Pins the count axis at zero so the stack always starts from the baseline.
            rangeAxis.setLowerBound(0);
            plot.setRenderer(br);

            MetricsComputeTask.Result metrics = join(metricsTask);
            if (metrics.criticalIRavailable()) {
                ValueMarker marker = new ValueMarker(metrics.getCriticalIR(), Color.ORANGE, new BasicStroke(2.0f));
                marker.setLabel("critical-jOPS");
                marker.setLabelAnchor(RectangleAnchor.TOP);
                marker.setLabelTextAnchor(TextAnchor.TOP_CENTER);
                plot.addDomainMarker(marker);
            }
            if (metrics.maxIRavailable()) {
                ValueMarker marker = new ValueMarker(metrics.getMaxIR(), Color.RED, new BasicStroke(2.0f));
                marker.setLabel("max-jOPS");
                marker.setLabelAnchor(RectangleAnchor.TOP);
                marker.setLabelTextAnchor(TextAnchor.TOP_CENTER);
                plot.addDomainMarker(marker);
            }

            reporter.render(RenderRTTask.this.getFileName(getLabel() + "-probesRatio"), chart);
        }
    }

    /**
     * Probes-ratio chart for one business request name.
     */
    public class RenderIndividualProbesRatioTask extends RenderProbesRatioTask {
        private static final long serialVersionUID = -4866783338088566541L;
        private final BusinessRequestName name;

        public RenderIndividualProbesRatioTask(Reporter reporter, BusinessRequestName name) {
            // Uses name.name() for both the description and the file label, whereas the individual
            // sonogram and curve tasks use toString().
            super(reporter, name.name());
            this.name = name;
        }

        @Override
        protected String getLabel() {
            return name.name();
        }

        @Override
        protected Pair<Double, Double> getValue(Long ir) {
            return curve.getProbesRatio(name, ir.longValue());
        }
    }

    /**
     * Probes-ratio chart over all requests, saved with the label "overall".
     */
    public class RenderOverallProbesRatioTask extends RenderProbesRatioTask {
        private static final long serialVersionUID = 7670022107282418509L;

        public RenderOverallProbesRatioTask(Reporter reporter) {
            super(reporter, "Overall");
        }

        @Override
        protected String getLabel() {
            return "overall";
        }

        @Override
        protected Pair<Double, Double> getValue(Long ir) {
            return curve.getProbesRatio(ir.longValue());
        }
    }

    /**
     * Sonogram of samples for one business request name, labelled with its toString().
     */
    public class RenderIndividualSonogramTask extends RenderSonogramTask {
        private static final long serialVersionUID = -6405243883724250414L;
        private final BusinessRequestName name;

        public RenderIndividualSonogramTask(Reporter reporter, BusinessRequestName name) {
            super(reporter, "Individual RT sonogram for " + name.getLongName());
            this.name = name;
        }

        @Override
        protected double[] getRTSamples(long ir) {
            return curve.getSamples(ir, name);
        }

        @Override
        protected String getLabel() {
            return name.toString();
        }
    }

    /**
     * Sonogram of all samples per IR, saved as "overall-rt".
     */
    public class RenderOverallSonogramTask extends RenderSonogramTask {
        private static final long serialVersionUID = -9115691306419166698L;

        public RenderOverallSonogramTask(Reporter reporter) {
            super(reporter, "Overall RT sonogram");
        }

        @Override
        protected double[] getRTSamples(long ir) {
            return curve.getSamples(ir);
        }

        @Override
        protected String getLabel() {
            return "overall";
        }
    }

    /**
     * Percentile curves for one business request name.
     */
    public class RenderIndividualRTCurveTask extends RenderRTCurvesTask {
        private static final long serialVersionUID = 4888080986365017186L;
        private final BusinessRequestName name;

        public RenderIndividualRTCurveTask(Reporter reporter, BusinessRequestName name) {
            super(reporter, "RT curves for " + name.getLongName());
            this.name = name;
        }

        @Override
        protected ResponseTimeCurve.PercentileValues getPercentileLevels(long ir) {
            return curve.getLevels(ir, name);
        }

        @Override
        protected String getLabel() {
            return name.toString();
        }
    }

    /**
     * Percentile curves over all requests; the only curve subclass that sets the force flag for
     * rendering.
     */
    public class RenderOverallRTCurveTask extends RenderRTCurvesTask {
        private static final long serialVersionUID = -8365488849491608447L;

        public RenderOverallRTCurveTask(Reporter reporter) {
            super(reporter, "Overall RT curves");
        }

        @Override
        protected ResponseTimeCurve.PercentileValues getPercentileLevels(long ir) {
            return curve.getLevels(ir);
        }

        @Override
        protected String getLabel() {
            return "overall";
        }

        /**
         * The true value is passed through to reporter.render for the "overall-throughput-rt"
         * file.
         */
        @Override
        protected boolean forceDataForImage() {
            return true;
        }
    }

    /**
     * Charts the share of probes jOPS in total jOPS at each IR as a percentage, with SLA and
     * probes-ratio limit markers.
     */
    public class RenderIRByProbesTask extends AbstractReporterTask {
        private static final long serialVersionUID = 8936325321742928174L;

        public RenderIRByProbesTask(Reporter reporter) {
            super(reporter, "Render IR by probes tasks");
        }

        @Override
        protected void innerCompute() throws Throwable {
            CategoryTableXYDataset dataset = new CategoryTableXYDataset();

            // Uses the plain ForkJoinTask join rather than the helper used elsewhere; the preset
            // IR, when present, becomes the denominator for every point.
            Long presetIR = metricsTask.join().getPresetIR();
            for (Long ir : curve.getIRs()) {
                // Without a preset IR each point divides by its own IR: 300 probes jOPS at IR
                // 10000 gives 100 * 300 / 10000 = 3.0; with a preset IR of 20000 the same point
                // gives 1.5.
                dataset.add(ir, 100.0 * curve.getIrByProbes(ir) / (presetIR==null?ir:presetIR), "Percent of probes jOPS", false);
            }
            JFreeChart chart = ChartFactory.createStackedXYAreaChart("Probes jOPS / Total jOPS", curve.getIrName(), "(Probes jOPS / Total jOPS)%",
                    dataset, PlotOrientation.VERTICAL, true, true, false);
            chart.setBackgroundPaint(Color.white);
            chart.getLegend().setPosition(RectangleEdge.BOTTOM);
            StackedXYAreaRenderer2 br = new StackedXYAreaRenderer2();
            br.setBaseItemLabelsVisible(false);
            br.setSeriesPaint(0, Color.CYAN);
            XYPlot plot = chart.getXYPlot();
            plot.setBackgroundPaint(Color.white);
            plot.setForegroundAlpha(0.65f);
            plot.setDomainGridlinePaint(Color.white);
            plot.setRangeGridlinePaint(Color.white);
            ValueAxis domainAxis = plot.getDomainAxis();
            domainAxis.setTickMarkPaint(Color.black);
            domainAxis.setLowerMargin(0);
            domainAxis.setUpperMargin(0);
            // A logarithmic axis for the percentage, configured before it is set on the plot.
            LogarithmicAxis rangeAxis = new LogarithmicAxis("(Probes jOPS / Total jOPS)%");
            rangeAxis.setAllowNegativesFlag(true);
            plot.setRangeAxis(rangeAxis);
            rangeAxis.setTickMarkPaint(Color.black);
            rangeAxis.setLowerBound(0);
            plot.setRenderer(br);

            MetricsComputeTask.Result metrics = join(metricsTask);
            if (metrics.criticalIRavailable()) {
                ValueMarker marker = new ValueMarker(metrics.getCriticalIR(), Color.ORANGE, new BasicStroke(2.0f));
                marker.setLabel("critical-jOPS");
                marker.setLabelAnchor(RectangleAnchor.TOP);
                marker.setLabelTextAnchor(TextAnchor.TOP_CENTER);
                plot.addDomainMarker(marker);
            }
            if (metrics.maxIRavailable()) {
                ValueMarker marker = new ValueMarker(metrics.getMaxIR(), Color.RED, new BasicStroke(2.0f));
                marker.setLabel("max-jOPS");
                marker.setLabelAnchor(RectangleAnchor.TOP);
                marker.setLabelTextAnchor(TextAnchor.TOP_CENTER);
                plot.addDomainMarker(marker);
            }
            // This third vertical marker appears only on this chart, and only when the metrics
            // result reports the value as available.
            if (metrics.lastSuccessForSLAsavailable()) {
                ValueMarker marker = new ValueMarker(metrics.getLastSuccessForSLAs(), Color.GREEN, new BasicStroke(2.0f));
                marker.setLabel("Last Success for SLAs");
                marker.setLabelAnchor(RectangleAnchor.TOP);
                marker.setLabelTextAnchor(TextAnchor.TOP_CENTER);
                plot.addDomainMarker(marker);
            }

            // Range markers are horizontal lines at a y value; the soft and hard limits come from
            // the reporter and are drawn on the percentage axis.
            ValueMarker marker = new ValueMarker(reporter.getProbesRatioSoftLimit(), Color.BLUE, new BasicStroke(2.0f));
            marker.setLabel("Soft Limit");
            // Limit labels are anchored at the left, unlike the vertical markers, which are
            // labelled at the top.
            marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
            marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
            plot.addRangeMarker(marker);

            marker = new ValueMarker(reporter.getProbesRatioHardLimit(), Color.BLACK, new BasicStroke(2.0f));
            marker.setLabel("Hard Limit");
            marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
            marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
            plot.addRangeMarker(marker);

            // A fixed file name, not built from a label, and always rendered with the force flag
            // set to true.
            reporter.render(RenderRTTask.this.getFileName("probesIRToIR"), chart, true);
        }
    }

    /**
     * Builds target/images/rt-curve/<name>, the same directory that innerCompute creates before
     * any subtask runs; the last part comes from reporter.getFileName.
     */
    private Path getFileName(String name) {
        return Paths.get(reporter.getTarget(), "images", "rt-curve", reporter.getFileName(name));
    }
}
