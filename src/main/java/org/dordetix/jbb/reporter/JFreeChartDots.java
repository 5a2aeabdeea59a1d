package org.dordetix.jbb.reporter;

import java.util.Arrays;
import java.util.Collection;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;

/**
 * Scatter plot of timelines over time: one colour of dots per timeline, x in msec.
 */
public class JFreeChartDots implements ImageRender {

    @Override
    public JFreeChart render(String title, Timeline... timelines) {
        // Delegates with the legend shown.
        return render(title, Arrays.asList(timelines));
    }

    public JFreeChart render(String title, Collection<Timeline> timelines) {
        return render(title, true, timelines);
    }

    /**
     * With legend false the chart has no legend, e.g. when the series are many agents.
     */
    public JFreeChart render(String title, boolean legend, Collection<Timeline> timelines) {
        // Tooltips are on and URLs off. The dataset and y label come from JFreeChartLine, so line
        // and dot charts show the same data.
        JFreeChart chart = ChartFactory.createScatterPlot(title, "Time, msec", JFreeChartLine.valueLabel(timelines),
                JFreeChartLine.toDataset(timelines), PlotOrientation.VERTICAL, legend, true, false);
        return JFreeChartLine.style(chart, legend);
    }
}
