/*
 * Renders a line chart from two timelines that share a name, writes it with ChartToCSV, and reads
 * the file back line by line. The timeline helper turns pairs of msec and value into data points
 * in nanoseconds. The Reporter built from the long argument list supplies the target directory and
 * the resources the written file is registered in.
 */
package org.dordetix.jbb.reporter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.dordetix.jbb.infra.rtprocess.ResponseTimeProcessType;
import org.dordetix.jbb.util.JbbProperties;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data file written next to a chart image holds one row per x value (msec) with a column per
 * timeline, even when two timelines share a name.
 */
public class ChartToCSVTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void resetProperties() {
        JbbProperties.reset();
    }

    /**
     * Arguments alternate msec and value, so the count must be even.
     */
    private static Timeline timeline(String name, long... timeValue) {
        Timeline timeline = new Timeline().setName(name).setValueLabel("Tx/sec");
        for (int i = 0; i < timeValue.length; i += 2) {
            // Times are stored in nanoseconds: 1 msec becomes 1,000,000, which the file shows
            // again as 1.0.
            timeline.add(new DataPoint(timeValue[i] * 1_000_000L, timeValue[i + 1]));
        }
        return timeline;
    }

    @Test
    public void lineChartDataHasAColumnPerTimeline() throws Exception {
        File target = folder.getRoot();
        Reporter reporter = new Reporter(1, "run.data.gz", target.getPath(), "run", 0, 1, "png", 800, 400,
                Collections.singletonList(10000), 99, 1, 1000, 9, false, ResponseTimeProcessType.SUBMITTED_RT_RAW,
                false, null, false, 3.0, 5.0, 75.0, 5000.0, 10, 60000.0, false, false, 10.0, 5.0, 1.0, 0.0, 10,
                false, 0.5, 50, 10, 500, 100);
        File file = new File(target, "chart.txt");
        new ChartToCSV(reporter).writeChart(file,
                new JFreeChartLine().render("title", timeline("tx", 1, 10, 2, 20), timeline("tx", 2, 5, 3, 6)));
        // Rows are the union of the x values 1, 2 and 3. A timeline with no point at some x leaves
        // that cell empty: the first tx has none at 3.0 and the second none at 1.0. The second
        // column is headed "tx #2" to keep the names apart.
        assertEquals(Arrays.asList("Time, msec;tx;tx #2", "1.0;10.0;", "2.0;20.0;5.0", "3.0;;6.0"),
                Files.readAllLines(file.toPath()));
        // Registered, so an image can link to it.
        assertEquals("chart.txt", reporter.getResources().getRef("chart.txt"));
    }
}
