/*
 * Drives a whole run through Launcher twice. The first launch runs in COMPOSITE mode with a preset
 * injection rate read from a properties file written to a temporary folder. Its single compressed
 * run-data log is then read in memory to check the preset iteration and the correctness
 * validation. The second launch feeds that log to the reporter, whose HTML page and chart data
 * files are then checked.
 */
package org.dordetix.jbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import org.dordetix.jbb.infra.IterationLabel;
import org.dordetix.jbb.infra.IterationStatus;
import org.dordetix.jbb.infra.txinjector.BusinessRequestName;
import org.dordetix.jbb.infra.validation.ValidationLevel;
import org.dordetix.jbb.infra.validation.ValidationReport;
import org.dordetix.jbb.infra.validation.ValidationResult;
import org.dordetix.jbb.reporter.InMemorySourceData;
import org.dordetix.jbb.reporter.SourceData;
import org.dordetix.jbb.util.JbbProperties;

/**
 * The all-in-one run as a user starts it, with the README's short-run settings: the controller, the
 * injector and the backend run in this JVM and leave a run-data log behind, from which the reporter
 * draws every unit's charts.
 */
public class CompositeRunTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void resetProperties() {
        // Both launches set JbbProperties up from the file; resetting it keeps those settings from
        // reaching later tests in the same JVM.
        JbbProperties.reset();
    }

    @Test
    public void presetRunLogsSuccessfulLoadPassedInventoryValidationAndDataForEveryUnitChart() throws Exception {
        File dir = tmp.newFolder();
        File props = new File(dir, "short.props");
        try (Writer w = new FileWriter(props)) {
            // Properties files treat a backslash as an escape, so the directory is written with
            // forward slashes; a Windows path would otherwise not be read back as written.
            w.write("specjbb.controller.type=PRESET\n"
                    + "specjbb.controller.preset.ir=100\n"
                    + "specjbb.controller.preset.duration=1\n"
                    + "specjbb.controller.rampup.steps=1\n"
                    + "specjbb.controller.settle.time.min=1000\n"
                    + "specjbb.controller.settle.time.max=5000\n"
                    + "specjbb.controller.profile.duration.min=1000\n"
                    + "specjbb.controller.profile.duration.max=2000\n"
                    + "specjbb.controller.handshake.period=500\n"
                    + "specjbb.controller.port=0\n"
                    + "specjbb.input.number_customers=1000\n"
                    + "specjbb.input.number_products=1000\n"
                    + "specjbb.run.datafile.dir=" + dir.getPath().replace("\\", "/") + "\n");
        }

        assertEquals(0, new Launcher().launch(new String[] {"-m", "COMPOSITE", "-p", props.getPath(), "-skipReport"}));

        File[] logs = dir.listFiles((d, name) -> name.endsWith(".data.gz"));
        // The folder is fresh and holds only the properties file besides the run's output, so
        // exactly one .data.gz file must appear.
        assertEquals(1, logs.length);
        SourceData data = new InMemorySourceData(logs[0].getPath());
        try {
            data.ensureRead();
            assertTrue(data.isDataValid());
            IterationStatus preset = null;
            // The loop keeps the last PRESET status if several appear; if there is none, preset
            // stays null and the next assertion fails.
            for (IterationStatus status : data.getStatuses()) {
                if (status.getLabel() == IterationLabel.PRESET) {
                    preset = status;
                }
            }
            assertNotNull(preset);
            assertTrue(preset.computeIR(BusinessRequestName.INSTORE_PURCHASE).getSuccess() > 0);
            // The third argument is the delta of the double overload, so the failed total must be
            // exactly zero.
            assertEquals(0, preset.computeIR().totalFailed, 0);
            ValidationResult inventory = null;
            for (ValidationReport report : data.getValidationReports()) {
                if (report.getLevel() == ValidationLevel.CORRECTNESS) {
                    inventory = report.getResult();
                }
            }
            assertEquals(ValidationResult.PASSED, inventory);
        } finally {
            data.shutdown();
        }

        File target = tmp.newFolder("report");
        assertEquals(0, new Launcher().launch(new String[] {"-m", "REPORTER", "-s", logs[0].getPath(), "-l", "3",
                "-data4image", "-t", target.getPath()}));
        // The SM, HQ and SP pages' charts, and each tier's thread counts.
        List<Path> unitCharts;
        try (Stream<Path> files = Files.walk(target.toPath())) {
            // && binds tighter than ||, so this keeps .txt files whose path contains executors,
            // plus every file ending in -threads-alive.txt wherever it lies.
            unitCharts = files.filter(p -> p.toString().contains("executors") && p.toString().endsWith(".txt")
                    || p.toString().endsWith("-threads-alive.txt")).collect(Collectors.toList());
        }
        assertTrue(unitCharts.size() > 20);
        // A preset run has no RT curve, so no max-jOPS is computed and its criterion fails.
        String base = logs[0].getName().replace(".data.gz", "");
        // The page is expected at target/<log name without .data.gz>/report/<same name>.html.
        String html = new String(Files.readAllBytes(target.toPath().resolve(base).resolve("report").resolve(base + ".html")));
        assertTrue(html.contains("max-jOPS and critical-jOPS validation failed"));
        for (Path chart : unitCharts) {
            // Each chart file needs at least two non-empty lines; a file with one line or none
            // fails with its path in the message.
            assertTrue(chart + " has no data", Files.readAllLines(chart).stream().filter(l -> !l.isEmpty()).count() > 1);
        }
    }
}
