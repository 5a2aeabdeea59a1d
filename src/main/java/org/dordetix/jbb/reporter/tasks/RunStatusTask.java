package org.dordetix.jbb.reporter.tasks;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.dordetix.jbb.infra.IterationStatus;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;

/**
 * Save IR (run status) values to a log file.
 *
 */
public class RunStatusTask extends AbstractReporterTask {
    private static final long serialVersionUID = -6477106723644555078L;
    private final SourceData data;

    /**
     * Kick off.
     *
     * @param reporter reporter being used
     * @param data SourceData handle
     */
    public RunStatusTask(Reporter reporter, SourceData data) {
        super(reporter, "Printing RunStatuses");
        this.data = data;
    }

    @Override
    protected void innerCompute() throws Exception {
        Path path = Paths.get(reporter.getTarget(), "logs", reporter.getFileName("ir-track.log"));
        // The file is truncated or created, with the logs directory if no other task made it.
        Files.createDirectories(path.getParent());
        PrintWriter pw = new PrintWriter(path.toFile());
        StringWriter sw = new StringWriter();
        long first = 0;
        for (IterationStatus status : data.getStatuses()) {
            long current = status.getTimestamp();
            // Times are in seconds from the first status, with a first timestamp of 0 read as not
            // yet set.
            if (first == 0) {
                first = current;
            }
            // The log file gets the long form of each status, while the report context gets only
            // the short line.
            String longString = String.format("%5d sec: %15s %s\n%s\n", TimeUnit.MILLISECONDS.toSeconds(current - first),
                    status.getLabel().toString(), status.toString(), status.longToString(false));
            String string = String.format("%5d sec: %15s %s\n", TimeUnit.MILLISECONDS.toSeconds(current - first),
                    status.getLabel().toString(), status.toString());
            sw.append(string);
            pw.print(longString);
            // Each flush writes a status right away, so the log is complete up to the last status
            // even if a later one fails.
            pw.flush();
        }
        // When the RetriesLeft mark is missing, the text shows N/A.
        String retriesLeft = data.getMarks().get("RetriesLeft");
        sw.append("\n" + (retriesLeft == null ? "N/A" : retriesLeft) + " Retries Left\n");
        pw.flush();
        pw.close();
        reporter.getParentContext().put("runstatuses", sw.toString());
    }



}
