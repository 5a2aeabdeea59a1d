/*
 * Checks how the controller's clock offsets from a time server stay near their mean and records
 * the outcome. It waits for the properties task and does nothing unless a time server is in use.
 * The RT-curve time range comes either from the raw file or from one ProcessAgent subtask per
 * agent, merged into a single range that is then saved to the raw file. Each time sample is tagged
 * as inside or outside that range, and statistics and limit checks are computed on them. Messages
 * go into the shared Velocity context, a validation error is added on failure, and a chart of mean
 * minus offset is rendered.
 */
package org.dordetix.jbb.reporter.tasks;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.Serializable;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.apache.commons.math.util.MathUtils;
import org.apache.velocity.VelocityContext;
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
import org.dordetix.jbb.core.collections.CollectionUtils;
import org.dordetix.jbb.core.collections.Pair;
import org.dordetix.jbb.core.collections.UnaryFunction;
import org.dordetix.jbb.infra.IterationLabel;
import org.dordetix.jbb.infra.IterationStatus;
import org.dordetix.jbb.infra.TimeData;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;

/**
 * Renders time offset graphs
 */
@SuppressWarnings({"WeakerAccess", "Convert2Lambda"})
public class TimeCheckTask extends AbstractReporterTask {

    private static final long serialVersionUID = -8139695820342526450L;

    private final SourceData data;
    private final MetricsComputeTask metricsComputeTask;
    private final ParseAgentNames parseAgentNames;
    private final PropertiesProcessTask propertiesProcessTask;

    // Shared parent template context from the reporter; every message this task produces is put
    // here under a fixed key.
    private final VelocityContext context;
    // These limits are compared against offsets in milliseconds. The exceptions value is how many
    // RT samples may exceed the normal limit before the check fails.
    private final int timeOffsetLimit;
    private final int timeOffsetLimitExceptions;
    private final int timeOffsetHardLimit;
    private final int timeOffsetVariationLimit;


    public TimeCheckTask(Reporter reporter, SourceData data, MetricsComputeTask metricsComputeTask,
                         ParseAgentNames parseAgentNames, PropertiesProcessTask propertiesProcessTask) {
        super(reporter, "Controller time verification");
        this.data = data;
        this.metricsComputeTask = metricsComputeTask;
        this.parseAgentNames = parseAgentNames;
        this.propertiesProcessTask = propertiesProcessTask;
        this.context = reporter.getParentContext();
        this.timeOffsetLimit = reporter.getTimeOffsetLimit();
        this.timeOffsetLimitExceptions = reporter.getTimeOffsetLimitExceptions();
        this.timeOffsetHardLimit = reporter.getTimeOffsetHardLimit();
        this.timeOffsetVariationLimit = reporter.getTimeOffsetVariation();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void innerCompute() {
        // Blocks until the properties task finishes. Without a time server, no message, validation
        // error or chart is produced.
        PropertiesProcessTask.Result propertiesProcessResult = join(propertiesProcessTask);
        if (!propertiesProcessResult.useTimeServer()) {
            return;
        }
        final long startRTNanos;
        final long maxIRNanos;
        final String initialTimeOffsetMark;
        final Iterable<TimeData> timeDataCollection;
        // The raw-file branch reads back the same four keys that the other branch writes below.
        // The casts expect a Long, Long, String and Iterable of TimeData.
        if (inRawFile()) {
            startRTNanos = (Long) dataFromRawFile("startRTNanos");
            maxIRNanos = (Long) dataFromRawFile("maxIRNanos");
            initialTimeOffsetMark = (String) dataFromRawFile("absoluteInitialTimeOffset");
            timeDataCollection = (Iterable<TimeData>) dataFromRawFile("timeDataCollection");
        } else {
            Collection<String> agentNames = join(parseAgentNames);
            List<RecursiveTask<Result>> timelineTasks = new ArrayList<>();
            for (String agentName : agentNames) {
                timelineTasks.add(new ProcessAgent(agentName));
            }

            // The inherited stopwatch is paused while the per-agent subtasks are forked and
            // joined, then restarted.
            stopWatch.stop();
            Collection<Result> results = CollectionUtils.map(invokeAll(timelineTasks),
                new UnaryFunction<RecursiveTask<Result>, Result>() {
                @Override
                public Result apply(RecursiveTask<Result> value) {
                    return value.join();
                }
            });
            stopWatch.start();

            // If no agent produced a range, the merged pair is (Long.MAX_VALUE, Long.MIN_VALUE).
            // No sample can then pass the on-RT test, so the whole-run branch is taken.
            Result totalResult = merge(results);
            startRTNanos = totalResult.rtCurveRange.left;
            maxIRNanos = totalResult.rtCurveRange.right;

            // Saving these values lets a later raw-file run skip the per-agent computation.
            dataToRawFile("startRTNanos", startRTNanos);
            dataToRawFile("maxIRNanos", maxIRNanos);

            initialTimeOffsetMark = data.getMarks().get("absoluteInitialTimeOffset");
            dataToRawFile("absoluteInitialTimeOffset", initialTimeOffsetMark);
            timeDataCollection = data.getTimeData();
            dataToRawFile("timeDataCollection", timeDataCollection);
        }

        boolean initialTimeOffsetCriteriaFail = false;
        // A missing mark counts as a failure, the same as an offset that is too large.
        if (initialTimeOffsetMark != null) {
            int maxInitialTimeOffset = propertiesProcessResult.getTimeOffsetMax();
            // Long.valueOf throws NumberFormatException if the mark is not an integer. Example: a
            // mark of "12" with a maximum of 10 fails with "…initially was 12 > 10 ms".
            long initialOffset = Long.valueOf(initialTimeOffsetMark);
            if (initialOffset > maxInitialTimeOffset) {
                context.put("initialTimeOffsetCriteriaFail",
                    "Absolute Controller time offset from Time Server initially was " +
                        initialOffset + " > " + maxInitialTimeOffset + " ms");
                initialTimeOffsetCriteriaFail = true;
            }
        } else {
            context.put("initialTimeOffsetCriteriaFail", "Initial Controller time offset from Time Server was not defined");
            initialTimeOffsetCriteriaFail = true;
        }

        long lastMeasurementMillis = 0;
        // Long.MIN_VALUE means no sample has been seen yet; the first sample's time replaces it.
        long firstMeasurementMillis = Long.MIN_VALUE;

        SummaryStatistics offsetStat = new SummaryStatistics();
        SummaryStatistics offsetStatOnRT = new SummaryStatistics();
        // Keyed by (elapsed ms, on-RT flag). A later sample with the same key replaces the earlier
        // value in the map, although both were already added to the statistics. HashMap order is
        // arbitrary, and the chart series is relied on to order its x values.
        Map<Pair<Long, Boolean>, Long> timeOffsetMap = new HashMap<>();

        // The check interval in ms converted to ns to match the elapsed times; for example, 1000
        // ms becomes 1,000,000,000 ns.
        final long interval = TimeUnit.MILLISECONDS.toNanos(propertiesProcessResult.getTimeCheckInterval());

        for (TimeData timeData : timeDataCollection) {
            // Elapsed controller time in nanoseconds; the offset is already in milliseconds.
            long lastMeasurementNanos = timeData.getControllerEplasedTime();
            final long timeOffsetMillis = timeData.getOffset();
            lastMeasurementMillis = TimeUnit.NANOSECONDS.toMillis(lastMeasurementNanos);
            if (firstMeasurementMillis == Long.MIN_VALUE) {
                firstMeasurementMillis = lastMeasurementMillis;
            }

            boolean onRT = false;
            // A sample is on the RT curve if it is after the start and less than one interval past
            // the max-IR end. Example: end 50 s, interval 1 s. A sample at 50.8 s gives 49.8 < 50,
            // so it is on RT; one at 51.2 s gives 50.2, so it is not.
            if ((lastMeasurementNanos > startRTNanos) && (lastMeasurementNanos - interval < maxIRNanos)) {
                onRT = true;
                offsetStatOnRT.addValue(timeOffsetMillis);
            }
            // Every sample feeds the whole-run statistics, whether or not it is on RT.
            offsetStat.addValue(timeOffsetMillis);
            timeOffsetMap.put(new Pair<>(lastMeasurementMillis, onRT), timeOffsetMillis);
        }

        XYSeriesCollection dataset = new XYSeriesCollection();
        XYSeries timeOffsetSeries = new XYSeries("(Time Offsets Mean - Time Offset)");
        dataset.addSeries(timeOffsetSeries);
        double timeOffsetMean = 0;
        double timeOffsetSTDDEV = 0;
        boolean timeOffsetCriteriaFail = false;

        // Checking criteria
        if (offsetStatOnRT.getN() != 0) {
            // When RT samples exist, the mean and standard deviation come only from them, but
            // every sample is still plotted. SummaryStatistics gives the sample standard
            // deviation, which is 0 for a single value.
            timeOffsetMean = offsetStatOnRT.getMean();
            timeOffsetSTDDEV = offsetStatOnRT.getStandardDeviation();

            int limitFailuresOnRT = 0;
            boolean hardLimitFailOnRT = false;
            for (Map.Entry<Pair<Long, Boolean>, Long> entry : timeOffsetMap.entrySet()) {
                long eplasedControllerTime = entry.getKey().left;
                boolean onRT = entry.getKey().right;
                // The deviation is rounded to three decimals before the limit checks. Example:
                // mean 5.0 and offset 12 give -7.0. With a limit of 5 this counts as a limit
                // failure; with a hard limit of 10 it is not a hard failure.
                double meanMinusOffset = MathUtils.round(timeOffsetMean - entry.getValue(), 3);
                timeOffsetSeries.add(eplasedControllerTime, meanMinusOffset);

                // Only on-RT samples count toward the limit and hard-limit checks.
                if (onRT) {
                    final double meanMinusOffsetAbs = Math.abs(meanMinusOffset);
                    if (meanMinusOffsetAbs > timeOffsetLimit) {
                        limitFailuresOnRT++;
                    }

                    if (meanMinusOffsetAbs > timeOffsetHardLimit) {
                        hardLimitFailOnRT = true;
                    }
                }
            }

            context.put("timeOffsetMetricsOnRT",
                "Time Offset metrics on RT curve: (|Mean-offset|>" + timeOffsetLimit +
                    "ms) = " + limitFailuresOnRT + "; " +
                    "(|Mean-offset|>" + timeOffsetHardLimit + "ms) = " + hardLimitFailOnRT +
                    "; Mean = " + MathUtils.round(timeOffsetMean, 3) +
                    "ms; STDDEV = " + MathUtils.round(timeOffsetSTDDEV, 3) + "ms");

            // Fails on any hard-limit breach, on more breaches than allowed exceptions, or on a
            // standard deviation above the variation limit. Example: 2 exceptions allowed and 3
            // breaches means failure.
            timeOffsetCriteriaFail = (hardLimitFailOnRT || (limitFailuresOnRT > timeOffsetLimitExceptions) ||
                (timeOffsetSTDDEV > timeOffsetVariationLimit));
            if (timeOffsetCriteriaFail) {
                // The message states the thresholds that had to hold, not the measured values.
                context.put("timeOffsetCriteriaFail", "Time offset criteria failed: (|Mean-offset|>" + timeOffsetLimit +
                    "ms) <= " + timeOffsetLimitExceptions + "; (|Mean-offset|>" + timeOffsetHardLimit +
                    "ms) = false; STDDEV <= " + timeOffsetVariationLimit + "ms");
            }
        } else if (offsetStat.getN() != 0) {
            // With no RT samples, whole-run figures are computed and reported only.
            // timeOffsetCriteriaFail stays false here, so only the initial-offset check can fail
            // the run.
            timeOffsetMean = offsetStat.getMean();
            timeOffsetSTDDEV = offsetStat.getStandardDeviation();

            int limitFailures = 0;
            boolean hardLimitFail = false;
            for (Map.Entry<Pair<Long, Boolean>, Long> entry : timeOffsetMap.entrySet()) {
                long eplasedControllerTime = entry.getKey().left;
                double meanMinusOffset = MathUtils.round(timeOffsetMean - entry.getValue(), 3);
                timeOffsetSeries.add(eplasedControllerTime, meanMinusOffset);

                final double meanMinusOffsetAbs = Math.abs(meanMinusOffset);
                if (meanMinusOffsetAbs > timeOffsetLimit) {
                    limitFailures++;
                }

                if (meanMinusOffsetAbs > timeOffsetHardLimit) {
                    hardLimitFail = true;
                }

            }

            context.put("timeOffsetMetricsOnRT", "Time Offset metrics on RT curve: N/A");
            context.put("timeOffsetMetrics", "Time Offset metrics during the whole run: (OffsetsNum>" + timeOffsetLimit +
                "ms) = " + limitFailures + "; (Offset>" + timeOffsetHardLimit +
                "ms) = " + hardLimitFail + "; Mean = " + MathUtils.round(timeOffsetMean, 3) +
                "ms; STDDEV = " + MathUtils.round(timeOffsetSTDDEV, 3) + "ms");
        } else {
            // No samples at all: nothing is plotted and only the N/A message is recorded.
            context.put("timeOffsetMetrics", "Time Offset metrics during the whole run: N/A");
        }

        // Either failure produces one combined validation error.
        if (timeOffsetCriteriaFail || initialTimeOffsetCriteriaFail) {
            reporter.getResult().getValidationReport().addError("Time offset criteria validation failed");
        }

        // The arguments turn on the legend and tooltips and turn off URLs.
        JFreeChart chart = ChartFactory.createXYLineChart("",
            "Run Time, msec", "Mean - Offset, msec", dataset, PlotOrientation.VERTICAL, true, true, false);
        chart.setBackgroundPaint(Color.white);
        chart.getLegend().setPosition(RectangleEdge.BOTTOM);

        XYPlot plot = chart.getXYPlot();
        plot.setOutlinePaint(Color.black);
        plot.setBackgroundPaint(Color.white);
        plot.setForegroundAlpha(0.65f);
        plot.setDomainGridlinePaint(Color.gray);
        plot.setRangeGridlinePaint(Color.gray);
        plot.setDomainMinorGridlinesVisible(true);
        plot.setRangeMinorGridlinesVisible(true);

        ValueAxis domainAxis = plot.getDomainAxis();
        // The domain is fixed only when at least two distinct times were seen; otherwise the axis
        // keeps its automatic range.
        if (firstMeasurementMillis < lastMeasurementMillis) {
            domainAxis.setRange(firstMeasurementMillis, lastMeasurementMillis);
        }
        ValueAxis rangeAxis = plot.getRangeAxis();

        // Integer division sets the margin. On failure the margin is 2% of the hard limit (100
        // gives ±102); otherwise it is 20% of the normal limit (10 gives ±12, while 4 gives ±4).
        if (timeOffsetCriteriaFail) {
            rangeAxis.setRange(-timeOffsetHardLimit - (timeOffsetHardLimit / 50),
                timeOffsetHardLimit + (timeOffsetHardLimit / 50));
        } else {
            rangeAxis.setRange(-timeOffsetLimit - (timeOffsetLimit / 5),
                timeOffsetLimit + (timeOffsetLimit / 5));
        }

        // The RT bounds are converted to ms so the markers line up with the millisecond domain
        // axis.
        ValueMarker marker = new ValueMarker(TimeUnit.NANOSECONDS.toMillis(startRTNanos), Color.YELLOW,
            new BasicStroke(2.0f));
        marker.setLabel("Start RT curve");
        marker.setLabelAnchor(RectangleAnchor.TOP);
        marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
        plot.addDomainMarker(marker);

        marker = new ValueMarker(TimeUnit.NANOSECONDS.toMillis(maxIRNanos), Color.RED, new BasicStroke(2.0f));
        marker.setLabel("max-jOPS");
        marker.setLabelAnchor(RectangleAnchor.TOP);
        marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
        plot.addDomainMarker(marker);

        // Time offset limit marks
        marker = new ValueMarker(timeOffsetLimit, Color.BLUE, new BasicStroke(1.5f));
        // Range markers are added whether or not they fall inside the chosen axis range.
        marker.setLabel("Limit");
        marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
        marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
        plot.addRangeMarker(marker);

        marker = new ValueMarker(-timeOffsetLimit, Color.BLUE, new BasicStroke(1.5f));
        marker.setLabel("Limit");
        marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
        marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
        plot.addRangeMarker(marker);

        // Time offset hard limit marks
        marker = new ValueMarker(timeOffsetHardLimit, Color.BLACK, new BasicStroke(1.5f));
        marker.setLabel("Hard Limit");
        marker.setLabelAnchor(RectangleAnchor.BOTTOM_LEFT);
        marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
        plot.addRangeMarker(marker);

        marker = new ValueMarker(-timeOffsetHardLimit, Color.BLACK, new BasicStroke(1.5f));
        marker.setLabel("Hard Limit");
        marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
        marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
        plot.addRangeMarker(marker);

        // Time offset variation limit marks
        marker = new ValueMarker(timeOffsetVariationLimit,
            Color.GRAY, new BasicStroke(1.5f));
        // The variation limit is a threshold on standard deviation, yet it is drawn on the same
        // mean-minus-offset axis.
        marker.setLabel("Variation Limit");
        marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
        marker.setLabelTextAnchor(TextAnchor.BOTTOM_RIGHT);
        plot.addRangeMarker(marker);

        marker = new ValueMarker(-timeOffsetVariationLimit,
            Color.GRAY, new BasicStroke(1.5f));
        marker.setLabel("Variation Limit");
        marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
        marker.setLabelTextAnchor(TextAnchor.BOTTOM_RIGHT);
        plot.addRangeMarker(marker);

        // The chart is written only if its directory could be created. Context messages and
        // validation errors are recorded before this regardless.
        if (reporter.createResDir("images", "timeOffsetData")) {
            reporter.render(Paths.get(reporter.getTarget(), "images", "timeOffsetData",
                reporter.getFileName("timeOffsetData")),
                chart, true);
        }
    }


    // Finds one agent's RT-curve time range from the iteration statuses. It needs the max IR from
    // the metrics task.
    private class ProcessAgent extends RecursiveTask<Result> {

        private static final long serialVersionUID = 4870777598576914178L;

        private final String agent;

        public ProcessAgent(String agent) {
            this.agent = agent;
        }

        @Override
        protected Result compute() {
            // Blocks until the metrics task has produced the max IR.
            MetricsComputeTask.Result result = metricsComputeTask.join();

            // Keeps only RT_CURVE statuses, in the order of the source data.
            Iterator<IterationStatus> rtCurveStatuses = new BuildTRTTask.FilterIterator<>(data.getStatuses().iterator(),
                new BuildTRTTask.Predicate<IterationStatus>() {
                    @Override
                    public boolean apply(IterationStatus status) {
                        return status.getLabel() == IterationLabel.RT_CURVE;
                    }
                });
            long startRTCurve = Long.MIN_VALUE;
            IterationStatus status = null;
            IterationStatus prevStatus = null;
            while (rtCurveStatuses.hasNext()) {
                status = rtCurveStatuses.next();
                // Stops at the first status whose requested IR exceeds the max IR. If no max IR is
                // available, it stops at once, and the result is null.
                if (!result.maxIRavailable() || status.getRequestedIR() > result.getMaxIR()) {
                    break;
                }
                if (startRTCurve == Long.MIN_VALUE) {
                    // The start is the left end of this agent's measured interval in the first
                    // qualifying status.
                    startRTCurve = status.getMeasuredInterval(agent).left;
                }
                prevStatus = status;
            }

            // The end is the right end of the last status before the cut. Example: requested IRs
            // 100, 200, 300 with max 250 give a start from the 100 status and an end from the 200
            // status.
            Pair<Long, Long> resultPair = ((startRTCurve == Long.MIN_VALUE) || (prevStatus == null)) ?
                null : new Pair<>(startRTCurve, prevStatus.getMeasuredInterval(agent).right);

            return new TimeCheckTask.Result(resultPair);
        }
    }

    // Takes the earliest start and the latest end over all non-null ranges. If every range is
    // null, the sentinels are kept.
    private Result merge(Collection<Result> results) {

        long startRT = Long.MAX_VALUE;
        long endRT = Long.MIN_VALUE;

        for (Result r : results) {
            if (r.rtCurveRange != null) {
                startRT = Math.min(startRT, r.rtCurveRange.left);
                endRT = Math.max(endRT, r.rtCurveRange.right);
            }
        }

        return new Result(new Pair<Long, Long>(startRT, endRT));
    }


    // Holds one agent's RT range, or the merged range; null when the agent had no qualifying
    // status.
    private static class Result implements Serializable {
        private static final long serialVersionUID = 8543379927435060574L;
        public final Pair<Long, Long> rtCurveRange;

        public Result(Pair<Long, Long> rtCurveRange) {
            this.rtCurveRange = rtCurveRange;
        }
    }
}
