/*
 * Builds a stacked bar chart from timelines. Every data point is added to a table dataset, keyed
 * by its time in milliseconds and by its timeline's name. An XY area chart is created from that
 * dataset, and its renderer is then replaced by a stacked bar renderer, optionally in percentages.
 * Backgrounds are white, the x axis has no margins and the y axis starts at zero.
 */
package org.dordetix.jbb.reporter;

import java.awt.Color;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.data.xy.CategoryTableXYDataset;
import org.jfree.ui.RectangleEdge;

public class JFreeChartStackedArea {

    public JFreeChart render(String title, Collection<Timeline> timelines) {
        // Defaults to absolute values rather than percentages.
        return render(title, timelines, false);
    }

    public JFreeChart render(String title, Collection<Timeline> timelines, boolean isPercent) {
        CategoryTableXYDataset dataset = new CategoryTableXYDataset();
        // The y-axis label ends up as the value label of the last timeline iterated; with no
        // timelines it stays empty.
        String xLabel = "";
        for (Timeline timeline : timelines) {
            xLabel = timeline.getValueLabel();
            for (DataPoint point : timeline.getAll()) {
                final String name = timeline.getName();
                final Long time = point.getTime();
                // Times are stored in nanoseconds and converted to whole milliseconds by
                // truncation, so 1,500,000 ns becomes 1 ms. The false flag skips change
                // notification on each add.
                dataset.add(TimeUnit.NANOSECONDS.toMillis(time), point.getValue(), name, false);
            }
        }
        final JFreeChart chart = ChartFactory.createXYAreaChart(
                title, // Title
                "Time, msec", // x-axis label
                xLabel, // y-axis label
                dataset, // data
                PlotOrientation.VERTICAL,
                true,
                true,
                false
        );

        // Use white as the background
        chart.setBackgroundPaint(Color.white);
        // The legend exists because the chart was created with the legend flag set to true.
        chart.getLegend().setPosition(RectangleEdge.BOTTOM);

        // Replacing the area renderer stacks the series on one another at each x value. With
        // isPercent set, each column is scaled to the shares of its total.
        StackedXYBarRenderer br = new StackedXYBarRenderer();
        br.setRenderAsPercentages(isPercent);
        br.setBarPainter(new StandardXYBarPainter());
        br.setBaseItemLabelsVisible(false);
        br.setShadowVisible(false);
        br.setUseYInterval(true);
        chart.getXYPlot().setRenderer(br);

        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setForegroundAlpha(0.65f);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.white);

        //modify x axis
        ValueAxis domainAxis = plot.getDomainAxis();
        domainAxis.setTickMarkPaint(Color.black);
        // Zero margins make the plot start and end exactly at the first and last times.
        domainAxis.setLowerMargin(0);
        domainAxis.setUpperMargin(0);

        //modify y axis
        ValueAxis rangeAxis = plot.getRangeAxis();
        rangeAxis.setTickMarkPaint(Color.black);
        // Fixes the floor of the y axis at zero.
        rangeAxis.setLowerBound(0);
        return chart;
    }

}
