/*
 * Checks that the request mix seen during the run stays within tolerance of the configured mix. It
 * joins three other tasks for the response-time curve, the max/critical/high-bound metrics and the
 * configured request weights. For each request whose target share is above the ignore threshold,
 * it plots actual success share minus target share at every nonzero injection rate. Points outside
 * the main or minor tolerance, at rates between the validation start and max-jOPS, become failure
 * messages. A line chart with limit and rate markers is then rendered, and any failures add a
 * validation error and a <br/>-joined message to the parent context.
 */
package org.dordetix.jbb.reporter.tasks;

import java.awt.BasicStroke;
import java.awt.Color;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;
import org.dordetix.jbb.infra.txinjector.BusinessRequestName;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.ResponseTimeCurve;

/**
 * Validate that request mix remains within bounds
 *
 */
public class RequestMixValidation extends AbstractReporterTask {
    private static final long serialVersionUID = 1203672542832178594L;
    private final BuildTRTTask curveTask;
    private final MetricsComputeTask metricsComputeTask;
    private final PropertiesProcessTask propertiesTask;
    private final double requestMixMainTxPercent;
    private final double allowedMixAccuracyMainTx;
    private final double allowedMixAccuracyOtherTx;
    /**
     * A request is charted and checked only when its target share is above this percentage.
     */
    private final double mixPercentIgnore;
    /**
     * A percentage of the high-bound rate; out-of-bounds points below that rate are plotted but
     * not reported.
     */
    private final int mixValidationStart;

    /**
     * All thresholds are read from the reporter once, here, so innerCompute uses the values that
     * were current at construction.
     */
    public RequestMixValidation(Reporter reporter, MetricsComputeTask metricsComputeTask, BuildTRTTask curveTask, PropertiesProcessTask propertiesTask) {
        super(reporter, "Request Mix accuracy");
        this.curveTask = curveTask;
        this.propertiesTask = propertiesTask;
        this.metricsComputeTask = metricsComputeTask;
        this.requestMixMainTxPercent = reporter.getRequestMixMainTxPercent();
        this.allowedMixAccuracyMainTx = reporter.getRequestMixAccuracyMainTx();
        this.allowedMixAccuracyOtherTx = reporter.getRequestMixAccuracyOtherTx();
        this.mixPercentIgnore = reporter.getRequestMixPercentIgnore();
        this.mixValidationStart = reporter.getRequestMixValidationStart();
    }

    @Override
    protected void innerCompute() {
        List<String> failures = new ArrayList<>();

        ResponseTimeCurve curve = join(curveTask);
        MetricsComputeTask.Result result = join(metricsComputeTask);

        Map<BusinessRequestName, Integer> requestMix = join(propertiesTask).getRequestMix();

        // When max IR is not available, no point can fail, though the series are still plotted.
        boolean maxIRavailable = result.maxIRavailable();
        long hbIR = result.getHB();

        // Basic reference Values
        // assuming symmetric boundaries
        reporter.getParentContext().put("requestMixMainTxPercent", requestMixMainTxPercent);
        reporter.getParentContext().put("allowedMixAccuracyMainTx", allowedMixAccuracyMainTx);
        reporter.getParentContext().put("allowedMixAccuracyOtherTx", allowedMixAccuracyOtherTx);
        // The limits are symmetric around zero; for example, a main accuracy of 5 gives the band
        // [-5, 5].
        double lowBoundMain = -allowedMixAccuracyMainTx;
        double highBoundMain = allowedMixAccuracyMainTx;
        double lowBoundOther = -allowedMixAccuracyOtherTx;
        double highBoundOther = allowedMixAccuracyOtherTx;
        // For example, with a high bound of 10000 and a start of 50, checks begin at IR 5000.0.
        double validationStartIR = result.getHB() * mixValidationStart / 100.0;

        XYSeriesCollection dataset = new XYSeriesCollection();

        DecimalFormat df2 = new DecimalFormat("#.##");
        DecimalFormat df6 = new DecimalFormat("#.######");
        // Computing Totals
        double totalWeight = 0;
        // Weights are relative, so target shares come from their total; for example, weights 3 and
        // 1 give 75% and 25%.
        for (Integer weight : requestMix.values()) {
            totalWeight += weight;
        }
        // A zero total would divide by zero below. Instead it is recorded as a failure, the
        // dataset stays empty, and an empty chart is still rendered.
        if (totalWeight != 0) {
            // Calculate curves
            for (Map.Entry<BusinessRequestName, Integer> entry : requestMix.entrySet()) {
                BusinessRequestName request = entry.getKey();
                Integer targetWeight = entry.getValue();
                // For example, a weight of 1 out of a total of 3 gives 33.333…%.
                double requestTargetPercent = (double)targetWeight / totalWeight * 100;
                // Requests with a target of at least 10% are checked against the main tolerance;
                // all others use the minor tolerance.
                boolean isMainRerquest = (requestTargetPercent >= 10);
                // Creating series aka plot
                if (requestTargetPercent > 0 && requestTargetPercent > mixPercentIgnore) // ignoring "0"-assigned tx
                {
                    // The legend shows the target share to at most two decimals, e.g. "[33.33%]".
                    XYSeries series = new XYSeries(request.getLongName() + " [" + df2.format(requestTargetPercent) + "%]");
                    dataset.addSeries(series);
                    // add curve's points to the series
                    for (long ir : curve.getIRs()) {
                        // The zero rate is skipped entirely: it is neither plotted nor checked.
                        if (ir != 0) {
                            //Actual Request Mix Calculations
                            double totalSuccesses = curve.getSuccesses(ir);
                            double requestSuccesses = curve.getSuccesses(ir, request);
                            // If no request succeeded at this rate, the actual share is 0, so the
                            // deviation equals minus the target (e.g. -25 for a 25% request) and
                            // is likely to fail.
                            double requestSuccessPercent = (totalSuccesses > 0 ? (requestSuccesses / totalSuccesses)* 100 : 0);

                            // For example, 27.5% actual against 25% target plots +2.5. That is
                            // within a main tolerance of 5, but outside one of 2.
                            double realMixAccuracy = requestSuccessPercent - requestTargetPercent;
                            series.add(ir, realMixAccuracy);
                            boolean outOfBounds;
                            if (isMainRerquest)
                                outOfBounds = (realMixAccuracy < lowBoundMain) || (realMixAccuracy > highBoundMain);
                            else
                                outOfBounds = (realMixAccuracy < lowBoundOther) || (realMixAccuracy > highBoundOther);

                            // All four conditions must hold: max IR is known, the rate is at or
                            // below max IR, it is at or above the validation start, and the point
                            // is outside its band.
                            if (  maxIRavailable && (ir <= result.getMaxIR()) &&
                                    (ir >= validationStartIR) && (outOfBounds)) {
                                        // The message gives the rate as a rounded share of the
                                        // high bound (e.g. IR 4500 with a high bound of 9000 gives
                                        // 50%), or 0 when the high bound is 0.
                                        failures.add(request.getLongName() +
                                                " Request violated Request Mix accuracy at IR=" + ir +
                                                " (" + ( (hbIR != 0) ? Math.round((double)ir/(double)hbIR*100) : 0 ) + "% of high-bound)" +
                                                ": targetPercent=" + df6.format(requestTargetPercent) +
                                                ", but actualPercent=" + df6.format(requestSuccessPercent) +
                                                " which is not " + df6.format(requestTargetPercent) + " +/- " +
                                                (isMainRerquest ? allowedMixAccuracyMainTx : allowedMixAccuracyOtherTx));
                            };
                        }
                    }
                }
            }
        } else {
            failures.add("Total Request Mix weight is 0");
        }

        // The title notes the filter only when a positive ignore threshold is set.
        String filter = ((mixPercentIgnore > 0) ? " (filtered, >= " + mixPercentIgnore + "%)" : "");
        JFreeChart chart = ChartFactory.createXYLineChart( "Request Mix Accuracy" + filter, curve.getIrName(),
                "Actual % in the Mix - Expected % in the Mix", dataset, PlotOrientation.VERTICAL, true, true, false);
        chart.setBackgroundPaint(Color.white);
        LegendTitle legend = chart.getLegend();
        legend.setPosition(RectangleEdge.BOTTOM);
        final XYPlot plot = chart.getXYPlot();
        plot.setOutlinePaint(Color.black);
        plot.setBackgroundPaint(Color.white);
        plot.setForegroundAlpha(0.65f);
        plot.setDomainGridlinePaint(Color.gray);
        plot.setRangeGridlinePaint(Color.gray);
        plot.setDomainMinorGridlinesVisible(true);
        plot.setRangeMinorGridlinesVisible(true);

        ValueAxis domainAxis = plot.getDomainAxis();
        domainAxis.setTickMarkPaint(Color.black);
        domainAxis.setLowerMargin(0);		// Set margins
        domainAxis.setUpperMargin(0);

        ValueAxis rangeAxis = plot.getRangeAxis();        // Lets center the graph...
        // The vertical axis is centred on zero at ±1.5 times the wider tolerance; for example,
        // tolerances of 5 and 10 give [-15, 15]. If both are 0, the axis keeps its automatic
        // range.
        double maxBound = Math.max(Math.abs(allowedMixAccuracyMainTx), Math.abs(allowedMixAccuracyOtherTx));
        if (maxBound > 0)
            rangeAxis.setRange(-maxBound - (maxBound / 2), maxBound + (maxBound /2));

        // Four horizontal lines mark the tolerance bands, blue for main requests and gray for
        // minor ones, using the same bounds as the check above.
        ValueMarker marker = new ValueMarker(lowBoundMain, Color.BLUE, new BasicStroke(1.0f));
        marker.setLabel( "Main Tx Limit");
        marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
        marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
        plot.addRangeMarker(marker);

        marker = new ValueMarker(highBoundMain, Color.BLUE, new BasicStroke(1.0f));
        marker.setLabel( "Main Tx Limit");
        marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
        marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
        plot.addRangeMarker(marker);

        marker = new ValueMarker(lowBoundOther, Color.GRAY, new BasicStroke(1.0f));
        marker.setLabel("Minor Tx Limit");
        marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
        marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
        plot.addRangeMarker(marker);

        marker = new ValueMarker(highBoundOther, Color.GRAY, new BasicStroke(1.0f));
        marker.setLabel( "Minor Tx Limit");
        marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
        marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
        plot.addRangeMarker(marker);

        // Vertical markers for max-jOPS and critical-jOPS are drawn only when the metrics task
        // produced those values.
        if (maxIRavailable) {
            marker = new ValueMarker(result.getMaxIR(), Color.RED, new BasicStroke(2.0f));
            marker.setLabel("max-jOPS");
            marker.setLabelAnchor(RectangleAnchor.TOP);
            marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
            plot.addDomainMarker(marker);
        }
        if (result.criticalIRavailable()) {
            marker = new ValueMarker(result.getCriticalIR(), Color.ORANGE, new BasicStroke(2.0f));
            marker.setLabel("critical-jOPS");
            marker.setLabelAnchor(RectangleAnchor.TOP);
            marker.setLabelTextAnchor(TextAnchor.TOP_CENTER);
            plot.addDomainMarker(marker);
        }

        // adding validation start marker
        marker = new ValueMarker(validationStartIR, Color.YELLOW, new BasicStroke(2.0f));
        marker.setLabel("Validation Start jOPS");
        marker.setLabelAnchor(RectangleAnchor.BOTTOM);
        marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
        plot.addDomainMarker(marker);

        // The chart file is written only if the directory exists or can be created. Failures are
        // still reported below either way.
        if (reporter.createResDir("images", "requestMix")) {
            reporter.render(Paths.get(reporter.getTarget(), "images", "requestMix", reporter.getFileName("requestMix-accuracy")), chart, true);
        }

        // Only one validation error is added, however many points failed; the details go into the
        // joined message.
        if (failures.size() > 0) {
            reporter.getResult().getValidationReport().addError("Request Mix accuracy Criteria failed");
            reporter.getParentContext().put("requestMixValidation", StringUtils.join(failures, "<br/>"));
        }
    }
}
