/*
 * Tests for the report's log sources. The first test reads one log, written by
 * ReporterTest.writeLog, through both InMemorySourceData and StreamingSourceData. It runs a
 * column-name pass and then a regexp pass, and compares a string of the marks, requested IRs and
 * summed values from each source. The second test feeds hand-built frames to RegexpVisitor
 * directly. JbbProperties is reset after each test so that its settings do not carry into later
 * tests.
 */
package org.dordetix.jbb.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dordetix.jbb.infra.IterationStatus;
import org.dordetix.jbb.infra.ProfileData;
import org.dordetix.jbb.util.JbbProperties;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The two ways of reading a log for the report agree, and a regexp pass sums only the attributes
 * whose whole name matches.
 */
public class SourceDataTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void resetProperties() {
        JbbProperties.reset();
    }

    @Test
    public void inMemoryAndStreamingGiveTheSameData() throws Exception {
        File log = ReporterTest.writeLog(folder.getRoot());
        List<String> seen = new ArrayList<>();
        // Both sources go through the same steps. Each round's results are joined into one string,
        // so a single equals at the end compares the two sources.
        for (SourceData data : Arrays.asList(new InMemorySourceData(log.getPath()), new StreamingSourceData(log.getPath()))) {
            data.ensureRead();
            assertTrue(data.isDataValid());
            // The column names gathered in this pass become the attribute list that RegexpVisitor
            // matches against.
            ColumnNamesVisitor names = new ColumnNamesVisitor();
            data.runPass(names);
            // A second pass over the statistics, which the streaming data reads from the file again.
            RegexpVisitor success = new RegexpVisitor(names.getNames(), "(.*)success");
            data.runPass(success);
            List<Long> irs = new ArrayList<>();
            for (IterationStatus status : data.getStatuses()) {
                irs.add(status.getRequestedIR());
            }
            // The log from ReporterTest.writeLog is expected to give six statuses and six summed
            // points.
            assertEquals(6, irs.size());
            assertEquals(6, success.getData().getAll().size());
            seen.add(data.getMarks() + " " + irs + " " + success.getData().getAll());
        }
        assertEquals(seen.get(0), seen.get(1));
    }

    /**
     * Builds a stats frame at the given controller.time from alternating name/value pairs. An
     * odd-length pairs array would throw at pairs[i + 1].
     */
    private static StatsFrame frame(long time, Object... pairs) {
        ProfileData data = new ProfileData();
        data.put("controller.time", time);
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        return new StatsFrame(data);
    }

    @Test
    public void regexpVisitorSumsOnlyFullyMatchingNumbers() {
        List<String> attrs = Arrays.asList("a.success.X", "b.success.X", "a.success.XY", "a.success.X.total", "a.failed.X");
        RegexpVisitor visitor = new RegexpVisitor(attrs, "(.*)success.X");
        assertTrue(visitor.shouldRun());
        // Only a.success.X and b.success.X match the whole pattern, so time 1 sums 2 + 3.5 = 5.5
        // and both 100s are ignored.
        visitor.visit(frame(1, "a.success.X", 2L, "b.success.X", 3.5, "a.success.XY", 100L, "a.success.X.total", 100L));
        // No attribute matches at time 2, so no point is expected for it.
        visitor.visit(frame(2, "a.failed.X", 7L));
        // The string "n/a" is not a number and is skipped, leaving 1.0 at time 3.
        visitor.visit(frame(3, "a.success.X", "n/a", "b.success.X", 1L));
        assertEquals("[1: 5.5, 3: 1.0]", visitor.getData().getAll().toString());
        // The bare "success" fully matches none of the names, so the visitor is expected to report
        // that it need not run.
        assertFalse(new RegexpVisitor(attrs, "success").shouldRun());
    }
}
