package org.dordetix.jbb.reporter;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;

/**
 * Line chart of timelines over time: one line per timeline, x in msec, y labelled by the
 * timelines' value label.
 */
public class JFreeChartLine implements ImageRender {

    @Override
    public JFreeChart render(String title, Timeline... timelines) {
        Collection<Timeline> list = Arrays.asList(timelines);
        JFreeChart chart = ChartFactory.createXYLineChart(title, "Time, msec", valueLabel(list),
                toDataset(list), PlotOrientation.VERTICAL, true, true, false);
        return style(chart, true);
    }

    /**
     * One series per timeline, named after it, times turned from nsec into msec. A name used
     * twice gets its position appended, since series keys must be unique.
     */
    static XYSeriesCollection toDataset(Collection<Timeline> timelines) {
        XYSeriesCollection dataset = new XYSeriesCollection();
        for (Timeline timeline : timelines) {
            String key = timeline.getName();
            // Only names already added are checked. For example, two timelines named "GC" become
            // "GC" and "GC #2".
            if (dataset.getSeriesIndex(key) >= 0) {
                key = key + " #" + (dataset.getSeriesCount() + 1);
            }
            // autoSort false keeps the points in timeline order. Duplicate x values are allowed
            // because several points can fall in the same msec.
            XYSeries series = new XYSeries(key, false, true);
            for (DataPoint point : timeline.getAll()) {
                // toMillis truncates, so 1,999,999 ns becomes 1 ms. Passing notify false avoids a
                // change event for every point.
                series.add(TimeUnit.NANOSECONDS.toMillis(point.getTime()), point.getValue(), false);
            }
            dataset.addSeries(series);
        }
        return dataset;
    }

    /**
     * As in the stacked area chart, the last timeline names the y axis.
     */
    static String valueLabel(Collection<Timeline> timelines) {
        // The label stays empty when there are no timelines.
        String label = "";
        for (Timeline timeline : timelines) {
            label = timeline.getValueLabel();
        }
        return label;
    }

    /**
     * White background, legend at the bottom, axes tight on the data.
     */
    static JFreeChart style(JFreeChart chart, boolean legend) {
        chart.setBackgroundPaint(Color.white);
        if (legend) {
            // getLegend is null for a chart built without a legend, so it is only touched when
            // legend is true.
            chart.getLegend().setPosition(RectangleEdge.BOTTOM);
        }
        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.gray);
        plot.setRangeGridlinePaint(Color.gray);
        ValueAxis domainAxis = plot.getDomainAxis();
        domainAxis.setTickMarkPaint(Color.black);
        // Zero margins make the x axis start at the first time and end at the last.
        domainAxis.setLowerMargin(0);
        domainAxis.setUpperMargin(0);
        plot.getRangeAxis().setTickMarkPaint(Color.black);
        return chart;
    }
}
