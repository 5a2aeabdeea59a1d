/*
 * Draws charts of non-critical failures for the iterations carrying one label: a rate chart
 * checked against a limit, and, when the reporter level is above zero, a per-TxInjector count
 * chart. innerCompute either loads the rates cached under "allowedFailures" in the raw file or
 * derives them from the matching iteration statuses and caches them. It also counts failures per
 * TxInjector, then runs the two renderers as fork/join subtasks in parallel. Both renderers join
 * the shared MetricsComputeTask to place max-jOPS, critical-jOPS and last-success-for-SLAs markers
 * on their charts. The rate renderer also records a validation error when a rate reaches its
 * limit.
 */
package org.dordetix.jbb.reporter.tasks;

import java.awt.BasicStroke;
import java.awt.Color;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.RecursiveAction;

import org.apache.commons.lang.StringUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;
import org.jfree.util.ShapeUtilities;
import org.dordetix.jbb.core.collections.ConcurrentCounterMap;
import org.dordetix.jbb.core.collections.CreateHashMap;
import org.dordetix.jbb.core.collections.CreateMap;
import org.dordetix.jbb.infra.IterationLabel;
import org.dordetix.jbb.infra.IterationStatus;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;
import org.dordetix.jbb.util.InstanceFactory;

public class RenderAllowedFailures extends AbstractReporterTask
{
  private static final long serialVersionUID = 2236406033365372039L;
  private final MetricsComputeTask metricsComputeTask;
  private final SourceData data;
  private final IterationLabel iterationLabel;
  /**
   * Fraction of the injection rate that non-critical failures may reach, converted from the
   * reporter's percent; a setting of 5 gives 0.05.
   */
  private final double nonCriticalFailuresThreshold;

  public RenderAllowedFailures(Reporter reporter, SourceData data, MetricsComputeTask metricsComputeTask, IterationLabel iterationLabel)
  {
    super(reporter, "Render Allowed Failures");

    this.data = data;
    this.metricsComputeTask = metricsComputeTask;
    this.iterationLabel = iterationLabel;

    nonCriticalFailuresThreshold = reporter.getNonCriticalFailuresPercent() / 100.0;
  }

  @Override
  protected void innerCompute() throws Throwable
  {
    final boolean inRawFile = inRawFile();
    // Per-TxInjector counts are gathered and charted only above level 0; at level 0 the counter
    // map below stays null and its renderer is never scheduled.
    final boolean isGeneratePerTxI = reporter.getLevel() > 0;

    // Two-level map from iteration key to TxInjector name to failure count; getOrCreate fills
    // missing levels from the factory, so callers never see a null counter.
    CreateMap<Long, ConcurrentCounterMap<String> > numberOfAllowedFailures = isGeneratePerTxI
        ? new CreateHashMap<Long, ConcurrentCounterMap<String>>(new InstanceFactory<ConcurrentCounterMap<String>>() {
            private static final long serialVersionUID = 2478315286892910610L;

            @Override
            public ConcurrentCounterMap<String> getInstance() {
              return new ConcurrentCounterMap<>();
            }
          })
        : null;
    Map<Long, Double> allowedFailures;
    if (inRawFile)
    {
      allowedFailures = dataFromRawFile("allowedFailures");
    }
    else
    {
      allowedFailures = new HashMap<>();
    }
    // statuses are scanned when the rates are not in the raw file yet or when per-TxI counts are needed
    if (isGeneratePerTxI || !inRawFile)
    {
      // Only statuses whose label is the same instance as this task's label are scanned, so each
      // chart covers a single curve.
      Iterator<IterationStatus> rtCurveStatuses = new BuildTRTTask.FilterIterator<>(data.getStatuses().iterator(), new BuildTRTTask.Predicate<IterationStatus>() {
        @Override
        public boolean apply(IterationStatus status) {
          return status.getLabel() == iterationLabel;
        }
      });
      long idx = 0l;

      while (rtCurveStatuses.hasNext())
      {
        IterationStatus status = rtCurveStatuses.next();
        // The x key is the requested IR on the RT curve and a 1-based running counter for other
        // labels. For example, three statuses give 1, 2 and 3.
        idx = (iterationLabel == IterationLabel.RT_CURVE) ? status.getRequestedIR() : idx + 1;
        if (!inRawFile)
        {
          IterationStatus.IRResult irResult = status.computeIR();
          // Several statuses can share one requested IR; the highest rate wins and earlier ones
          // are not lost. Missing entries count as 0.
          Double old = allowedFailures.get(idx);
          allowedFailures.put(idx, Math.max(irResult.speedNonCriticalFail, (old == null ? 0 : old)));
        }
        if (isGeneratePerTxI)
        {
          for (Map.Entry<String, Long> entry : status.getNumberOfNonCriticalFailures().entrySet())
          {
            // Unlike the rates, counts for the same key are summed across statuses rather than
            // maxed.
            numberOfAllowedFailures.getOrCreate(idx).getOrCreate(entry.getKey()).inc(entry.getValue());
          }
        }
      }
      // The computed rates are cached so later runs can take the raw-file branch and skip this
      // scan when only rates are needed.
      if (!inRawFile)
        dataToRawFile("allowedFailures", allowedFailures);
    }
    List<RecursiveAction> tasks = new ArrayList<>();
    tasks.add(new RenderAllowedFailuresRate(allowedFailures));

    if (isGeneratePerTxI)
    {
      tasks.add(new RenderAllowedFailuresNumber(numberOfAllowedFailures));
    }
    // Blocks until both renderers finish; they share only read-only inputs and the joined metrics
    // result.
    invokeAll(tasks);
  }

  /**
   * Plots the non-critical failure rate per key next to a limit line of key times the threshold.
   * It reports a criteria failure for any key up to the last SLA success whose rate reaches that
   * limit.
   */
  private class RenderAllowedFailuresRate extends RecursiveAction
  {
    private static final long serialVersionUID = -816830777778940779L;

    private final Map<Long, Double> allowedFailures;

    public RenderAllowedFailuresRate(Map<Long, Double> allowedFailures)
    {
      this.allowedFailures = allowedFailures;
    }

    @Override
    protected void compute()
    {
      // Waits for the metrics task; the renderer cannot place its markers or bound the criteria
      // check until the metrics task has produced its result.
      MetricsComputeTask.Result metricsResult = metricsComputeTask.join();
      // -1 marks a value the metrics did not provide; the marker checks below test for >= 0.
      long maxIR = -1L;

      if (metricsResult.maxIRavailable())
      {
        maxIR = metricsResult.getMaxIR();
      }
      long lastSuccessForSLAsavailable = -1L;

      if (metricsResult.lastSuccessForSLAsavailable())
      {
        lastSuccessForSLAsavailable = metricsResult.getLastSuccessForSLAs();
      }
      final XYSeriesCollection dataset = new XYSeriesCollection();
      final XYSeries series = new XYSeries("Non-Critical Failures");
      dataset.addSeries(series);
      final XYSeries seriesOK = new XYSeries("Limit");
      dataset.addSeries(seriesOK);

      boolean plotChart = false;
      double rate, limit;
      List<String> criteriaFailures = new ArrayList<>();
      // Keys are walked in ascending order through a TreeSet, so criteria messages come out sorted
      // by IR.
      for (Long ir : new TreeSet<>(allowedFailures.keySet()))
      {
        rate = allowedFailures.get(ir);
        // Example: IR 10000 with a 0.05 threshold gives a limit of 500 failures per second.
        limit = ir * nonCriticalFailuresThreshold;
        // The false argument skips change notification for each point; nothing listens to the
        // series before the chart is built.
        series.add(ir.doubleValue(), rate, false);
        seriesOK.add(ir.doubleValue(), limit, false);
        if (rate > 0)
        {
          plotChart = true;
          // Only positive IRs up to the last SLA success are judged, and equality counts as
          // exceeding. If lastSuccessForSLAs was unavailable it is -1, so no failure can be
          // recorded.
          if ( 0 < ir && ir <= lastSuccessForSLAsavailable  && rate >= limit )
            criteriaFailures.add("For IR = " + ir + " Non-Critical Failures rate " + rate + " exceeds the allowed limit " + limit);

        }
      }
      // The chart, the criteria text and the validation error are produced only when at least one
      // rate is positive; all-zero data yields nothing.
      if (plotChart)
      {
        if ( criteriaFailures.size() > 0 )
        {
          // Messages are joined with HTML line breaks for the report template to show under the
          // "allowedFailuresCriteria" key.
          reporter.getParentContext().put("allowedFailuresCriteria",  StringUtils.join(criteriaFailures, "<br/>"));
          reporter.getResult().getValidationReport().addError("Number Of Non-Critical Failures Criteria Failed" );
        }

        JFreeChart chart = ChartFactory.createXYLineChart("Rate of Non-Critical Failures", iterationLabel == IterationLabel.RT_CURVE ? "jOPS" : "Iteration",
            "Failures per Second", dataset, PlotOrientation.VERTICAL, true, false, false);
        chart.setBackgroundPaint(Color.white);

        XYShapeRenderer renderer = new XYShapeRenderer();
        // Points are drawn as diagonal crosses rather than joined lines.
        renderer.setBaseShape(ShapeUtilities.createDiagonalCross(3, 1));

        final XYPlot plot = chart.getXYPlot();
        plot.setRenderer(renderer);
        plot.setBackgroundPaint(Color.white);

        plot.setForegroundAlpha(0.65f);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.white);

        ValueAxis domainAxis = plot.getDomainAxis();
        domainAxis.setTickMarkPaint(Color.black);
        // Zero margins make the x axis start and end exactly at the first and last key.
        domainAxis.setLowerMargin(0.0);
        domainAxis.setUpperMargin(0.0);

        ValueAxis rangeAxis = plot.getRangeAxis();
        rangeAxis.setTickMarkPaint(Color.black);

        if (maxIR >= 0)
        {
          ValueMarker marker = new ValueMarker(maxIR, Color.RED, new BasicStroke(2.0f));
          marker.setLabel("max-jOPS");
          marker.setLabelAnchor(RectangleAnchor.TOP);
          marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);

          plot.addDomainMarker(marker);
        }
        if (lastSuccessForSLAsavailable >= 0)
        {
          ValueMarker marker = new ValueMarker(lastSuccessForSLAsavailable, Color.GREEN, new BasicStroke(2.0f));
          marker.setLabel("Last Success for SLAs");
          marker.setLabelAnchor(RectangleAnchor.TOP);
          marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);

          plot.addDomainMarker(marker);
        }

        if (metricsResult.criticalIRavailable())
        {
          ValueMarker marker = new ValueMarker(metricsResult.getCriticalIR(), Color.ORANGE, new BasicStroke(2.0f));
          marker.setLabel("critical-jOPS");
          marker.setLabelAnchor(RectangleAnchor.TOP);
          marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);

          plot.addDomainMarker(marker);
        }
        // Rendering is skipped when the image directory cannot be created.
        if (reporter.createResDir("images", "nonCriticalFailures"))
        {
          reporter.render(Paths.get(reporter.getTarget(), "images", "nonCriticalFailures", reporter.getFileName("nonCriticalFailures")), chart, true);
        }
      }
    }
  }

  /**
   * Plots one series per TxInjector name with the summed failure count at each key, sharing the
   * markers of the rate chart.
   */
  private class RenderAllowedFailuresNumber extends RecursiveAction
  {
    private static final long serialVersionUID = -6369292610099088797L;

    private final CreateMap<Long, ConcurrentCounterMap<String> > numberOfAllowedFailures;

    public RenderAllowedFailuresNumber(CreateMap<Long, ConcurrentCounterMap<String> > numberOfAllowedFailures)
    {
      this.numberOfAllowedFailures = numberOfAllowedFailures;
    }

    @Override
    protected void compute()
    {
      // Null means per-TxInjector counting was off; return without drawing.
      if (numberOfAllowedFailures == null)
        return;
      final XYSeriesCollection dataset = new XYSeriesCollection();
      final Map<String, XYSeries> seriesMap = new HashMap<>();
      boolean plotChart = false;

      // Outer keys come in hash order, but XYSeries sorts points by x by default, so each line is
      // still drawn left to right.
      for (Map.Entry<Long, ConcurrentCounterMap<String>> entry : numberOfAllowedFailures.entrySet())
      {
        for (String txIname : entry.getValue().keySet())
        {
          // Series are created lazily on a name's first appearance. A TxInjector absent at some
          // key simply has no point there, rather than a zero.
          XYSeries series = seriesMap.get(txIname);
          if (series == null)
          {
            series = new XYSeries(txIname);
            dataset.addSeries(series);
            seriesMap.put(txIname, series);
          }
          long count = entry.getValue().get(txIname).get();
          series.add(entry.getKey().doubleValue(), count, false);
          plotChart |= count > 0;
        }
      }
      if (plotChart)
      {
        // Legend is off and tooltips are on, so individual TxInjector lines are told apart by
        // tooltip.
        JFreeChart chart = ChartFactory.createXYLineChart("Number Of Non-Critical Failures per TxInjector", iterationLabel == IterationLabel.RT_CURVE ? "jOPS" : "Iteration",
            "Number Of Non-Critical Failures", dataset, PlotOrientation.VERTICAL, false, true, false);
        chart.setBackgroundPaint(Color.white);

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
        domainAxis.setLowerMargin(0.0);
        domainAxis.setUpperMargin(0.0);

        // Metrics are joined only after it is known a chart will be drawn.
        final MetricsComputeTask.Result metricsResult = metricsComputeTask.join();

        if (metricsResult.maxIRavailable())
        {
          ValueMarker marker = new ValueMarker(metricsResult.getMaxIR(), Color.RED, new BasicStroke(2.0f));
          marker.setLabel("max-jOPS");
          marker.setLabelAnchor(RectangleAnchor.TOP);
          marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);

          plot.addDomainMarker(marker);
        }
        if (metricsResult.lastSuccessForSLAsavailable())
        {
          ValueMarker marker = new ValueMarker(metricsResult.getLastSuccessForSLAs(), Color.GREEN, new BasicStroke(2.0f));
          marker.setLabel("Last Success for SLAs");
          marker.setLabelAnchor(RectangleAnchor.TOP);
          marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);

          plot.addDomainMarker(marker);
        }
        if (metricsResult.criticalIRavailable())
        {
          ValueMarker marker = new ValueMarker(metricsResult.getCriticalIR(), Color.ORANGE, new BasicStroke(2.0f));
          marker.setLabel("critical-jOPS");
          marker.setLabelAnchor(RectangleAnchor.TOP);
          marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);

          plot.addDomainMarker(marker);
        }

        if (reporter.createResDir("images", "nonCriticalFailures"))
        {
          reporter.render(Paths.get(reporter.getTarget(), "images", "nonCriticalFailures", reporter.getFileName("numberNonCriticalFailures")), chart);
        }
      }
    }
  }
}
