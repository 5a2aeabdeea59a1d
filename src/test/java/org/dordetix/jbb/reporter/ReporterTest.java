/*
 * Writes a small binary log in a temporary folder, runs the launcher in reporter mode on it with
 * different options, and checks standard output and the target folder. writeLog builds the log
 * with the maps made by tx and be. launch captures standard output and resets the shared
 * properties. reportDir finds the single report folder under the run's base name, and checkReport
 * walks its pages and returns the raw file, from which metrics keeps the result keys. Each test
 * compares metrics or frame counts between a first and a second run, so that a derived file must
 * give the same numbers as the log.
 */
package org.dordetix.jbb.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dordetix.jbb.Launcher;
import org.dordetix.jbb.core.threadpools.PoolPerfomanceData;
import org.dordetix.jbb.infra.BackendPerformanceData;
import org.dordetix.jbb.infra.IterationLabel;
import org.dordetix.jbb.infra.IterationStatus;
import org.dordetix.jbb.infra.ProfileData;
import org.dordetix.jbb.infra.RTDistributionCollection;
import org.dordetix.jbb.infra.TransferLogsAgent.TransferFileType;
import org.dordetix.jbb.infra.TxInjectorPerformanceData;
import org.dordetix.jbb.infra.txinjector.BusinessRequestName;
import org.dordetix.jbb.reporter.data.DataWriterFactory;
import org.dordetix.jbb.util.JbbProperties;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The reporter's job through the launcher: a report from a binary log and again from its raw file,
 * the copy of the log for submission (-c), the run information (-i) and the re-compressed log (-r),
 * and the stop when the raw template is missing.
 */
public class ReporterTest {

    /**
     * Base name of the log and of the report folder made from it; reportDir looks for a folder of
     * this name under the target.
     */
    private static final String BASE = "specjbb2015-C-20261212-00001";
    private static final String INJECTOR = "Group1.TxInjector.1";
    private static final String BACKEND = "Group1.Backend.CompositeBackend.";
    private static final BusinessRequestName TX = BusinessRequestName.INSTORE_PURCHASE;
    /**
     * Captures relative href and src targets, skipping http, https and mailto links and any
     * #fragment, so each target can be checked on disk.
     */
    private static final Pattern LINK = Pattern.compile("(?:href|src)=['\"](?!https?:|mailto:)([^'\"#]+)['\"]");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void resetProperties() {
        JbbProperties.reset();
    }

    /**
     * A small log written the way the controller writes one: marks, default and run properties,
     * RT curve statuses at IR 100..600 whose purchases take 40 usec per unit of IR (the last step
     * does not reach its IR), statistics frames (with HQ, SM and SP executors, their transactions
     * and an interconnect link, so that every page has data), and an agent's log in two chunks.
     */
    static File writeLog(File dir) throws IOException {
        File file = new File(dir, BASE + ".data.gz");
        RunDataWriter writer = new RunDataWriter(new DataWriterFactory().newDataWriter(file.getPath(), 1));
        writer.open(null);
        writer.writeMark("benchmarkVersion", "1.03");
        writer.writeMark("benchmarkVersionDate", "Nov 14, 2019");
        // Two properties frames are written, the defaults and then the run's own with the category
        // set; the info test counts both.
        writer.write(Collections.singletonMap("Controller", JbbProperties.getDefault()));
        // Changes the shared instance, which the reset after each test restores.
        JbbProperties.getInstance().setRunCategory(Launcher.RunCategory.COMPOSITE);
        writer.write(Collections.singletonMap("Controller", JbbProperties.getInstance()));
        // The high bound 600 is the top IR step below. Together with the two version marks this
        // gives the four mark frames that info counts.
        writer.writeMark("highBoundIR", "600");
        writer.writeMark("highBoundIR_Settled", "600");
        long time = 0;
        for (int ir = 100; ir <= 600; ir += 100) {
            IterationStatus status = new IterationStatus(IterationLabel.RT_CURVE, ir, 10, 0.05f, null);
            // At IR 600 only 400 requests are done, so this step misses its IR and max-jOPS stops
            // at 500.
            int done = ir < 600 ? ir : 400;
            // Counters at the start and one second later. Their difference over that second gives
            // the step's rate: at IR 300, 270 by saturation, 30 by probes and 300 processed.
            status.addStats(tx(time, 0, 0), be(time, 0));
            time += 1_000_000_000L;
            status.addStats(tx(time, done * 9 / 10, done / 10), be(time, done));
            TxInjectorPerformanceData rt = new TxInjectorPerformanceData();
            // Each request type in CRITICAL_IR_WITH gets 100 responses of 40 usec per unit of IR,
            // for example 8000 at IR 200 and 12000 at IR 300. The same collection is passed for
            // both distributions.
            for (BusinessRequestName name : Reporter.CRITICAL_IR_WITH) {
                RTDistributionCollection timings = new RTDistributionCollection();
                timings.add(40 * ir, 100);
                rt.addRT(name, timings, timings);
            }
            status.addRTStats(Collections.singletonMap(INJECTOR, rt));
            // One run-status frame per step, six in all.
            writer.writeRunStatus(status);

            ProfileData stats = new ProfileData();
            stats.put("time", time);
            stats.put("txInjector." + INJECTOR + ".{" + TX + "}.success", (long) done);
            // Agent time runs 1000 ahead of controller time in every frame.
            stats.put("txInjector." + INJECTOR + ".agentTime", time + 1000);
            stats.put("txInjector." + INJECTOR + ".controllerTime", time);
            ProfileData frame = new ProfileData();
            frame.merge("controller", stats);
            // Each executor gets a name and one transaction counter, so the HQ, SM and SP pages
            // have data.
            for (String executor : new String[] {"HQ1", "SM1", "SP1"}) {
                frame.put(BACKEND + executor + ".name", executor);
                frame.put(BACKEND + executor + ".transactions.success.Tx" + executor, (long) done);
            }
            // One interconnect link from SM1 to HQ1, with each of its counters set to the step's
            // done count.
            String link = BACKEND + "interconnect.%SM1%HQ1%LOCAL%packets.";
            for (String counter : new String[] {"count", "size", "payload.count.PingRequest", "payload.size.PingRequest"}) {
                frame.put(link + counter, (long) done);
            }
            // One stats frame per step, six in all.
            writer.write(frame);
        }
        for (int chunk = 1; chunk <= 2; chunk++) {
            // Two chunks from one agent; the report joins them into a single log file.
            writer.write("Backend.1", ("chunk " + chunk + "\n").getBytes(StandardCharsets.UTF_8), TransferFileType.LOG);
        }
        // Closed before returning, so the reporter reads a finished file.
        writer.close();
        return file;
    }

    private static Map<String, TxInjectorPerformanceData> tx(long time, long saturates, long probes) {
        TxInjectorPerformanceData data = new TxInjectorPerformanceData();
        data.successBySaturates(TX, saturates);
        data.successByProbe(TX, probes);
        data.setControllerTime(time);
        return Collections.singletonMap(INJECTOR, data);
    }

    private static Map<String, BackendPerformanceData> be(long time, long processed) {
        BackendPerformanceData data = new BackendPerformanceData();
        data.add("pool", new PoolPerfomanceData(processed, 0, 0, processed));
        data.setControllerTime(time);
        return Collections.singletonMap("Backend.1", data);
    }

    static String launch(String... args) throws Exception {
        // Keeps the real stream so it can be restored even when launch fails.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on, so nothing printed is held back when the buffer is read.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            // A non-zero exit code fails the test; the finally block still restores output and
            // properties.
            assertEquals(0, new Launcher().launch(args));
        } finally {
            System.setOut(out);
            // Clears whatever the launch set, so the next launch in the same test starts from
            // defaults.
            JbbProperties.reset();
        }
        return buffer.toString("UTF-8");
    }

    private static Path reportDir(File target) throws IOException {
        // The report lands in a single folder under target/BASE whose name is not fixed, so the
        // one entry found there is taken.
        try (Stream<Path> dirs = Files.list(target.toPath().resolve(BASE))) {
            List<Path> all = dirs.collect(Collectors.toList());
            assertEquals(1, all.size());
            return all.get(0);
        }
    }

    /**
     * Loads the raw file as properties and keeps only the metric and SLA keys, so two reports are
     * compared on their numbers alone.
     */
    private static Map<String, String> metrics(File raw) throws IOException {
        Properties props = new Properties();
        try (FileReader reader = new FileReader(raw)) {
            props.load(reader);
        }
        Map<String, String> result = new HashMap<>();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("jbb2015.result.metric.") || key.startsWith("jbb2015.result.SLA-")) {
                result.put(key, props.getProperty(key));
            }
        }
        return result;
    }

    /**
     * Checks a finished report: no failed task, the pages and images exist, no page lacks a
     * resource or links to a missing file, and the raw file is there. Returns the raw file.
     */
    private static File checkReport(String out, Path dir) throws IOException {
        // A failed reporter task prints [FAILED] on standard output.
        assertFalse(out, out.contains("[FAILED]"));
        assertTrue(Files.isRegularFile(dir.resolve(BASE + ".html")));
        assertTrue(Files.isRegularFile(dir.resolve("data").resolve(BASE + "-runProperties.txt")));
        try (Stream<Path> files = Files.walk(dir)) {
            List<Path> all = files.collect(Collectors.toList());
            assertTrue(all.stream().anyMatch(p -> p.toString().endsWith(".png")));
            for (Path page : all) {
                if (page.toString().endsWith(".html")) {
                    String html = new String(Files.readAllBytes(page), StandardCharsets.UTF_8);
                    // A page that could not find one of its resources shows "No Resource".
                    assertFalse(page + " lacks a resource", html.contains("No Resource"));
                    Matcher link = LINK.matcher(html);
                    while (link.find()) {
                        // Resolved against the page's own folder, the way a relative link is
                        // resolved.
                        assertTrue(page + " links to " + link.group(1), Files.exists(page.resolveSibling(link.group(1))));
                    }
                }
            }
        }
        File raw = dir.resolve(BASE + ".raw").toFile();
        assertTrue(raw.isFile());
        return raw;
    }

    @Test
    public void reportFromLogAndAgainFromItsRawFile() throws Exception {
        File log = writeLog(folder.getRoot());
        File target = folder.newFolder("out");
        // Level 3 renders every page the log has data for.
        String out = launch("-m", "REPORTER", "-s", log.getPath(), "-l", "3", "-t", target.getPath());
        // Metrics from this first report are the reference the raw-file report must match.
        Map<String, String> metrics = metrics(checkReport(out, reportDir(target)));
        // The two chunks written by writeLog come back, in order, as one file.
        assertEquals("chunk 1\nchunk 2\n", new String(Files.readAllBytes(
                reportDir(target).resolve("logs").resolve(BASE + "-Backend.1.log")), StandardCharsets.UTF_8));
        // max-jOPS: the last IR before the step that missed its IR. critical-jOPS: geomean over the
        // targets 10, 25, 50, 75 and 100 msec at the 99th percentile, i.e. of 250 (midway between
        // 200 under and 300 over 10 msec) and four times 500.
        assertEquals("500", metrics.get("jbb2015.result.metric.max-jOPS"));
        // (250 × 500^4)^(1/5) = 500 × 2^(-1/5) ≈ 435.3, written as 435.
        assertEquals("435", metrics.get("jbb2015.result.metric.critical-jOPS"));
        // At 40 usec per unit of IR, IR 200 answers in 8 msec and IR 300 in 12 msec, on either
        // side of the 10 msec target.
        assertEquals("250", metrics.get("jbb2015.result.SLA-10000-jOPS"));

        File rawCopy = new File(folder.newFolder("raw"), BASE + ".raw");
        // The raw file is copied into a folder that holds no log, so the second report is built
        // from the raw data alone.
        Files.copy(reportDir(target).resolve(BASE + ".raw"), rawCopy.toPath());
        File target2 = folder.newFolder("out2");
        // -raw rebuilds the report from the raw file, and its metrics must equal those taken from
        // the log.
        String out2 = launch("-m", "REPORTER", "-raw", rawCopy.getPath(), "-t", target2.getPath());
        assertEquals(metrics, metrics(checkReport(out2, reportDir(target2))));
    }

    @Test
    public void logCompressedForSubmissionGivesTheSameReport() throws Exception {
        File log = writeLog(folder.getRoot());
        File target = folder.newFolder("out");
        // -c also puts a compressed copy of the log in the report folder.
        String out = launch("-m", "REPORTER", "-s", log.getPath(), "-c", "-t", target.getPath());
        Map<String, String> metrics = metrics(checkReport(out, reportDir(target)));
        Path copy = reportDir(target).resolve(log.getName());
        assertTrue(Files.size(copy) < Files.size(log.toPath()));

        File copyDir = folder.newFolder("copy");
        // Moved out of the report folder so that the second run reads it as a log of its own.
        Files.move(copy, copyDir.toPath().resolve(log.getName()));
        File target2 = folder.newFolder("out2");
        String out2 = launch("-m", "REPORTER", "-s", new File(copyDir, log.getName()).getPath(), "-t", target2.getPath());
        assertEquals(metrics, metrics(checkReport(out2, reportDir(target2))));
        // The agents' logs are not part of the copy.
        assertFalse(Files.exists(reportDir(target2).resolve("logs").resolve(BASE + "-Backend.1.log")));
    }

    @Test
    public void infoAndRecompressionCountTheSameFrames() throws Exception {
        File log = writeLog(folder.getRoot());
        // -i prints information on the log; section cuts out the block that starts at a given
        // title.
        String info = launch("-m", "REPORTER", "-s", log.getPath(), "-i", "-t", folder.newFolder("i1").getPath());
        String contents = section(info, "Contents:");
        // The counts match writeLog: six steps give six status frames and six stats frames, plus
        // four marks, two properties frames and two log chunks.
        assertTrue(contents, contents.matches("(?s).*RunStatusFrame: +6 frames.*"));
        assertTrue(contents, contents.matches("(?s).*StatsFrame: +6 frames.*"));
        assertTrue(contents, contents.matches("(?s).*MarkFrame: +4 frames.*"));
        assertTrue(contents, contents.matches("(?s).*PropertiesFrame: +2 frames.*"));
        assertTrue(contents, contents.matches("(?s).*LogRecordFrame: +2 frames.*"));
        assertTrue(section(info, "Run phases:").contains(IterationLabel.RT_CURVE.toString()));

        // -r writes the log again beside it, with .recompressed.gz appended to the name.
        launch("-m", "REPORTER", "-s", log.getPath(), "-r");
        File recompressed = new File(log.getPath() + ".recompressed.gz");
        assertTrue(recompressed.isFile());
        String info2 = launch("-m", "REPORTER", "-s", recompressed.getPath(), "-i", "-t", folder.newFolder("i2").getPath());
        // Sizes in Kb may differ after recompression, so frameCounts strips them and only names
        // and counts are compared.
        assertEquals(frameCounts(contents), frameCounts(section(info2, "Contents:")));
    }

    @Test
    public void missingRawTemplateStopsTheReport() throws Exception {
        File target = folder.newFolder("out");
        // A raw file that was never created.
        File missing = new File(folder.getRoot(), BASE + ".raw");
        String out = launch("-m", "REPORTER", "-raw", missing.getPath(), "-t", target.getPath());
        // The launcher still exits with 0, as launch asserts, and prints this message.
        assertTrue(out, out.contains("Unable to read raw template " + missing));
        try (Stream<Path> files = Files.walk(target.toPath())) {
            // No page and no raw file exist, so the report stopped before writing output.
            assertFalse(files.anyMatch(p -> p.toString().endsWith(".html") || p.toString().endsWith(".raw")));
        }
    }

    private static String section(String out, String title) {
        int from = out.indexOf(title);
        assertTrue(out, from >= 0);
        // A section ends at the first blank line after its title, or at the end of the output if
        // there is none.
        int to = out.indexOf("\n\n", from);
        return out.substring(from, to < 0 ? out.length() : to);
    }

    private static String frameCounts(String contents) {
        // Removes the size after each count, such as ", 12 Kb".
        return contents.replaceAll(", +\\d+ Kb", "");
    }
}
