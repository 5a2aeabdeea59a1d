package org.dordetix.jbb.reporter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;

/**
 * Writes the data behind a chart as a text table next to its image: the first column is x, then
 * one column per series (empty where a series has no value at that x). The file is registered as
 * a report resource, so image links can point at it.
 */
public class ChartToCSV {

    private static final String SEPARATOR = ";";

    private final Reporter reporter;

    public ChartToCSV(Reporter reporter) {
        this.reporter = reporter;
    }

    /**
     * Failures are printed and skipped: the image does not depend on this file.
     */
    public void writeChart(File file, JFreeChart chart) {
        List<String> names = new ArrayList<>();
        // The TreeMap keeps rows in ascending x. Series that share an x share a row, and the inner
        // map goes from column to y.
        Map<Double, Map<Integer, Double>> rows = new TreeMap<>();
        XYPlot plot = chart.getXYPlot();
        for (int d = 0; d < plot.getDatasetCount(); d++) {
            XYDataset dataset = plot.getDataset(d);
            if (dataset == null) {
                continue;
            }
            for (int s = 0; s < dataset.getSeriesCount(); s++) {
                // Column numbers run across all datasets, so the series of a second dataset follow
                // those of the first.
                int column = names.size();
                names.add(String.valueOf(dataset.getSeriesKey(s)));
                for (int i = 0; i < dataset.getItemCount(s); i++) {
                    // If one series repeats an x, only its last y is kept.
                    rows.computeIfAbsent(dataset.getXValue(s, i), x -> new TreeMap<>()).put(column, dataset.getYValue(s, i));
                }
            }
        }
        try (PrintWriter pw = new PrintWriter(file, "UTF-8")) {
            // A null axis label is printed as "null".
            StringBuilder header = new StringBuilder(String.valueOf(plot.getDomainAxis().getLabel()));
            for (String name : names) {
                header.append(SEPARATOR).append(name);
            }
            pw.println(header);
            for (Map.Entry<Double, Map<Integer, Double>> row : rows.entrySet()) {
                StringBuilder line = new StringBuilder(String.valueOf(row.getKey()));
                // Every column is visited, not only the filled ones, so a missing value still
                // gives an empty cell and the columns stay aligned.
                for (int c = 0; c < names.size(); c++) {
                    Double value = row.getValue().get(c);
                    line.append(SEPARATOR).append(value == null ? "" : String.valueOf(value));
                }
                pw.println(line);
            }
        } catch (IOException e) {
            reporter.getPw().println("Cannot write chart data " + file + ": " + e.getMessage());
            // The file is not registered, so no link points at a failed file.
            return;
        }
        reporter.getResources().addResource(file);
    }
}
