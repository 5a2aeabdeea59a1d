/*
 * Measures the gaps between an agent's successive performance-status pings and fails validation
 * when, during the response-time curve, gaps pass the configured limits. innerCompute either
 * reloads a merged Result and filtered timelines from the raw file, or runs one ProcessAgent per
 * agent name in parallel, merges their Results and caches both. Each ProcessAgent forks a
 * GetRTCurveInterval, which waits for metricsComputeTask to find the RT-curve window, while it
 * scans the source data for the agent's controllerTime attributes. Charts get markers for the
 * window and both limits, and failure text goes to the validation report and the parent context.
 */
package org.dordetix.jbb.reporter.tasks;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.Serializable;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;
import org.dordetix.jbb.core.collections.CollectionUtils;
import org.dordetix.jbb.core.collections.Pair;
import org.dordetix.jbb.core.collections.UnaryFunction;
import org.dordetix.jbb.infra.IterationLabel;
import org.dordetix.jbb.infra.IterationStatus;
import org.dordetix.jbb.reporter.JFreeChartDots;
import org.dordetix.jbb.reporter.RegexpVisitor;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;
import org.dordetix.jbb.reporter.Timeline;

public class RenderGetPerfDelay extends AbstractReporterTask {
    private static final long serialVersionUID = 3327261914326633548L;
    
    private final SourceData data;
    private final MetricsComputeTask metricsComputeTask;
    private final ParseAttributes parseAttrsTask;
    private final ParseAgentNames parseAgentNames;
    /**
     * Thresholds on the gap between consecutive controllerTime values after conversion to
     * milliseconds; limitExceptions is how many over-limit gaps one agent may have before it
     * fails.
     */
    private final double limit;
    private final int limitExceptions;
    private final double hardLimit;

    public RenderGetPerfDelay(Reporter reporter, SourceData data, MetricsComputeTask metricsComputeTask, ParseAttributes parseAttrsTask, ParseAgentNames parseAgentNames) {
        super(reporter, "Max Delay during RT curve building");
        this.data = data;
        this.metricsComputeTask = metricsComputeTask;
        this.parseAttrsTask = parseAttrsTask;
        this.parseAgentNames = parseAgentNames;
        limit = reporter.getPerfDelayLimit();
        limitExceptions = reporter.getPerfDelayLimitExceptions();
        hardLimit = reporter.getPerfDelayHardLimit();
    }

    @Override
    protected void innerCompute() {
        Result totalResult;
        Collection<Timeline> filteredTimelines = new ArrayList<>();
        // The cached branch restores both values but does not redraw the unfiltered chart.
        if(inRawFile()) {
            totalResult = dataFromRawFile("totalResult");
            filteredTimelines = dataFromRawFile("filteredTimelines");
        } else {
            Collection<String> attrNames = join(parseAttrsTask);
            Collection<String> agentNames = join(parseAgentNames);
            List<RecursiveTask<Result>> timelineTasks = new ArrayList<>();
    
            for(String agentName : agentNames) {
                timelineTasks.add(new ProcessAgent(agentName, attrNames));
            }
            // The stopwatch is paused while waiting on the agent tasks, so their run time is not
            // counted in this task's own time.
            stopWatch.stop();
            // invokeAll forks every agent task and waits for them; mapping by join yields one
            // Result per agent, in task order.
            Collection<Result> results = CollectionUtils.map(invokeAll(timelineTasks), new UnaryFunction<RecursiveTask<Result>, Result>() {
                @Override
                public Result apply(RecursiveTask<Result> value) {
                    return value.join();
                }
            });
            stopWatch.start();
            
            totalResult = merge(results);
            dataToRawFile("totalResult", totalResult);
            
            Collection<Timeline> timelines = CollectionUtils.map(results, new UnaryFunction<Result, Timeline>() {
                @Override
                public Timeline apply(Result value) {
                    return value.timeline;
                }
            });
            
            // The unfiltered chart is drawn only at reporter level 1 or higher, and only when
            // results were freshly computed.
            if(reporter.getLevel() >= 1) {
                generateChart(totalResult, timelines, false);
            }
            
            // Each timeline is filtered with limit as lower border and Double.MAX_VALUE as upper,
            // so the second chart shows only the gaps from the limit upward.
            for(Timeline tl : timelines) {
                filteredTimelines.add(tl.filterWithBorders(limit, Double.MAX_VALUE));
            }
            
            dataToRawFile("filteredTimelines", filteredTimelines);
        }
        
        generateChart(totalResult, filteredTimelines, true);
        
        // The merged failure text is non-empty when any agent with an RT-curve window failed;
        // newlines become <br/> for HTML output.
        if(totalResult.failure.length() > 0) {
            reporter.getResult().getValidationReport().addError("Max getting perf info delay Criteria failed");
            reporter.getParentContext().put("maxGetPerfDelay", totalResult.failure.replace("\n", "<br/>"));
        }
    }

    private void generateChart(Result totalResult, Collection<Timeline> timelines, boolean isFiltered) {
        JFreeChart chart = new JFreeChartDots().render("Delay between performance status pings" + (isFiltered ? " above threshold" : ""), false, timelines);
        // When the renderer returns no chart, no markers are added and no image is written.
        if(chart != null) {
            XYPlot plot = chart.getXYPlot();
            if(totalResult.rtCurveRange != null) {
                // The RT-curve bounds are in nanoseconds and are converted to milliseconds to be
                // placed on the domain axis.
                ValueMarker marker = new ValueMarker(TimeUnit.NANOSECONDS.toMillis(totalResult.rtCurveRange.left), Color.YELLOW, new BasicStroke(2.0f));
                marker.setLabel("Start RT curve");
                marker.setLabelAnchor(RectangleAnchor.TOP);
                marker.setLabelTextAnchor(TextAnchor.TOP_CENTER);
                plot.addDomainMarker(marker);
                
                ValueMarker marker1 = new ValueMarker(TimeUnit.NANOSECONDS.toMillis(totalResult.rtCurveRange.right), Color.RED, new BasicStroke(2.0f));
                marker1.setLabel("max-jOPS");
                marker1.setLabelAnchor(RectangleAnchor.TOP);
                marker1.setLabelTextAnchor(TextAnchor.TOP_CENTER);
                plot.addDomainMarker(marker1);
            }
            ValueMarker marker = new ValueMarker(limit, Color.BLUE, new BasicStroke(2.0f));
            marker.setLabel("Limit");
            marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
            marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
            plot.addRangeMarker(marker);
            
            ValueMarker marker1 = new ValueMarker(hardLimit, Color.RED, new BasicStroke(2.0f));
            marker1.setLabel("Hard Limit");
            marker1.setLabelAnchor(RectangleAnchor.TOP_LEFT);
            marker1.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
            plot.addRangeMarker(marker1);
            
            ValueAxis rangeAxis = plot.getRangeAxis();
            // The filtered chart starts at the limit; the full chart starts at the smaller of the
            // limit and the smallest gap, rounded down. Example: limit 500, gaps 37 to 1234 give
            // the range 0 to 1300.
            double lower = isFiltered ? limit : roundTo100ms(Math.min(limit, totalResult.valuesRange.left), false);
            double upper = roundTo100ms(Math.max(limit, totalResult.valuesRange.right), true);
            // A zero or negative width leaves the axis on its automatic range.
            if (upper - lower > 0) {
                rangeAxis.setRange(lower, upper);
            }
            reporter.render(
                Paths.get(reporter.getTarget(), "images", reporter.getFileName("getPerfTimeDelay" + (isFiltered ? "Filtered" : ""))), 
                chart, 
                isFiltered);
        }
    }

    /**
     * Truncates to a whole number, drops the remainder modulo 100, and adds 100 when rounding up,
     * even if already a multiple: 1234 up gives 1300, 1200 up gives 1300, 37 down gives 0.
     * Negative values round toward zero.
     */
    private long roundTo100ms(double value, boolean isUp) {
        return (long)value - (long)value % 100 + (isUp ? 100 : 0);
    }

    private class ProcessAgent extends RecursiveTask<Result> {

        private static final long serialVersionUID = 7783731765962305534L;

        /**
         * Finds this agent's RT-curve window: it walks the RT_CURVE statuses in order, stops at
         * the first whose requested IR exceeds the max IR, and spans from the first accepted
         * status's measured start to the last accepted status's measured end.
         */
        private class GetRTCurveInterval extends RecursiveTask<Pair<Long, Long>> {

            private static final long serialVersionUID = 3299607705888289359L;

            @Override
            protected Pair<Long, Long> compute() {
                MetricsComputeTask.Result result = metricsComputeTask.join();
                Iterator<IterationStatus> rtCurveStatuses = new BuildTRTTask.FilterIterator<>(data.getStatuses().iterator(), new BuildTRTTask.Predicate<IterationStatus>() {
                    @Override
                    public boolean apply(IterationStatus status) {
                        return status.getLabel() == IterationLabel.RT_CURVE;
                    }
                });
                
                long startRTCurve = Long.MIN_VALUE;
                IterationStatus status = null;
                IterationStatus prevStatus = null;
                while(rtCurveStatuses.hasNext()) {
                    status = rtCurveStatuses.next();
                    // When no max IR is available the loop stops at the first status, so the
                    // result is null.
                    if (!result.maxIRavailable() || status.getRequestedIR() > result.getMaxIR()) {
                        break;
                    }
                    if(startRTCurve == Long.MIN_VALUE)
                        startRTCurve = status.getMeasuredInterval(agent).left;
                    prevStatus = status;
                }
                // Null means no RT-curve status was accepted, and the agent's gaps are then not
                // checked at all.
                return startRTCurve != Long.MIN_VALUE && prevStatus != null ? 
                        new Pair<>(startRTCurve, prevStatus.getMeasuredInterval(agent).right) : null; 
            }
        }
        
        private final String agent;
        private final Collection<String> attrNames;

        public ProcessAgent(String agent, Collection<String> attrNames) {
            this.agent = agent;
            this.attrNames = attrNames;
        }
        
        @Override
        protected Result compute() {
            // Forked so the window search runs alongside the data pass below; it is joined only
            // once the timeline is built.
            GetRTCurveInterval getRTcurveInterval = new GetRTCurveInterval();
            getRTcurveInterval.fork();
            RegexpVisitor visitor = new RegexpVisitor(attrNames, "controller(.*)" + agent + "(.*)controllerTime");
            data.runPass(visitor);
            // Values are divided by one million, turning nanoseconds into milliseconds.
            Timeline timeline = visitor.getData().divide(TimeUnit.MILLISECONDS.toNanos(1));
            Pair<Long, Long> rtCurveInterval = getRTcurveInterval.join();
            int failures = 0;
            boolean hardLimitFail = false;
            if(rtCurveInterval != null) {
                // Only gaps inside the RT-curve window are counted. Example: values 0, 400, 1100
                // give gaps 400 and 700; with limit 500 that is one failure, and with hard limit
                // 600 also a hard-limit failure.
                for(Double value : timeline.subInterval(rtCurveInterval.left, rtCurveInterval.right).innerDifference().getAllValues()) {
                    if(value > limit) {
                        failures++;
                    }
                    if(value > hardLimit) {
                        hardLimitFail = true;
                    }
                }
            }

            // The returned timeline holds gaps over the whole run, not only the RT-curve window,
            // so charts also show gaps outside the checked range.
            timeline = timeline.innerDifference().setName(agent).setValueLabel("Time Diff (ms)");
            // Failure needs more over-limit gaps than limitExceptions: with 2 allowed exceptions,
            // a third gap fails the agent.
            String limitResult = failures > limitExceptions ? "Get performance info delay for agent " + agent + " exceeds limit " + failures + " times" : "";

            return new Result(
                    timeline, 
                    new Pair<>(timeline.getMin(), timeline.getMax()), 
                    rtCurveInterval, 
                    hardLimitFail ? limitResult + "\nGet performance info delay for agent " + agent + " exceeds hard limit" : limitResult);
        }
        
    }

    /**
     * Combines per-agent Results: the value range spans all agents, the RT-curve window becomes
     * the union of the windows agents have, and failure texts are joined by newlines. The merged
     * Result carries no timeline.
     */
    private Result merge(Collection<Result> results) {
        double minValue = Double.MAX_VALUE;
        double maxValue = Double.MIN_VALUE;
        long startRT = Long.MAX_VALUE;
        long endRT = Long.MIN_VALUE;
        List<String> failures = new ArrayList<>();
        for(Result r : results) {
            minValue = Math.min(minValue, r.valuesRange.left);
            maxValue = Math.max(maxValue, r.valuesRange.right);
            if(r.rtCurveRange != null) {
                // some data on agent is present during RT curve
                startRT = Math.min(startRT, r.rtCurveRange.left);
                endRT = Math.max(endRT, r.rtCurveRange.right);
                // Failure text is taken only from agents that had an RT-curve window.
                if(r.failure.length() > 0) {
                    failures.add(r.failure);
                }
            }
        }
        return new Result(null, new Pair<>(minValue, maxValue), new Pair<>(startRT, endRT), StringUtils.join(failures, "\n"));
    }

    /**
     * Per-agent or merged outcome: the gap timeline, the min and max gap in milliseconds, the
     * RT-curve window in nanoseconds or null, and failure text that is empty when the agent
     * passed.
     */
    private static class Result implements Serializable {

        private static final long serialVersionUID = -5940554279912963907L;

        public final Timeline timeline;
        public final Pair<Double, Double> valuesRange;
        public final Pair<Long, Long> rtCurveRange;
        public final String failure;

        public Result(
                Timeline timeline, 
                Pair<Double, Double> valuesRange, 
                Pair<Long, Long> rtCurveRange, 
                String failure) {
            this.timeline = timeline;
            this.valuesRange = valuesRange;
            this.rtCurveRange = rtCurveRange;
            this.failure = failure;
        }
        
    }
}
