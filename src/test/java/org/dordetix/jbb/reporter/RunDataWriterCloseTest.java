/*
 * Writes one mark to a binary log and closes it, then writes an agent's log chunk and closes
 * again, and reads the file back. The reader must find the mark, then no further frame, and report
 * the data as valid. This shows that neither the late chunk nor the second close changed the file.
 */
package org.dordetix.jbb.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.dordetix.jbb.infra.TransferLogsAgent.TransferFileType;
import org.dordetix.jbb.reporter.data.DataWriterFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An agent's log can reach the controller after the binary log is closed; it is dropped and the
 * log stays whole.
 */
public class RunDataWriterCloseTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesAfterCloseAreDropped() throws Exception {
        File file = new File(folder.getRoot(), "run.data.gz");
        RunDataWriter writer = new RunDataWriter(new DataWriterFactory().newDataWriter("InFile", file.getPath(), 1));
        writer.writeMark("benchmarkVersion", "1.03");
        writer.close();
        // Arrives after the close and must leave no frame in the file.
        writer.write("Backend.1", "late".getBytes(StandardCharsets.UTF_8), TransferFileType.LOG);
        // A second close must neither fail nor add anything to the file.
        writer.close();

        try (RunDataReader reader = new RunDataReader(file.getPath())) {
            MarkFrame mark = (MarkFrame) reader.getNextPoint();
            assertEquals("1.03", mark.getValue());
            // Null marks the end of the frames, so the late chunk was not written.
            assertNull(reader.getNextPoint());
            assertTrue(reader.isDataValid());
        }
    }
}
