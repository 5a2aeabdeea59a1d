/*
 * Writes the raw log chunks of a run into files under <target>/logs, one file per agent and log
 * type. Chunks are appended in the order getLogRecords yields them. Each file's stream stays open
 * across records, and all streams are closed after the last record.
 */
package org.dordetix.jbb.reporter.tasks;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import org.dordetix.jbb.reporter.LogRecordFrame;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;

public class LogRecordsDumpTask extends AbstractReporterTask {
    private static final long serialVersionUID = 4185525034077138075L;

    private final SourceData data;
    private final Path logsDir;

    public LogRecordsDumpTask(Reporter reporter, SourceData data) {
        super(reporter, "Dump run logs");
        this.logsDir = Paths.get(reporter.getTarget(), "logs");
        this.data = data;
    }

    @Override
    public void innerCompute() throws IOException {
        // The directory is created only when at least one record exists. getLogRecords is iterated
        // twice, so it must give a fresh iterator each time.
        if (data.getLogRecords().iterator().hasNext()) {
            Files.createDirectories(logsDir);
        }
        Map<String, OutputStream> streams = new HashMap<>();

        for (LogRecordFrame.LogDataChunk record : data.getLogRecords()) {
            // Records that share an agent and a type extension map to the same key and therefore
            // to the same file.
            String fileName = record.getAgent() + "." + record.getType().getExtension();

            OutputStream fos = streams.get(fileName);
            if (fos == null) {
                // A file is truncated only when it is first opened in this run, so output from
                // earlier runs is replaced while this run's chunks accumulate.
                fos = Files.newOutputStream(
                        logsDir.resolve(reporter.getFileName(fileName)),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING);

                streams.put(fileName, fos);
            }
            fos.write(record.getData());
        }

        // Closing happens only after every record has been written, since a stream may still
        // receive chunks until the loop ends.
        for (OutputStream fos : streams.values()) {
            fos.close();
        }
    }
}
