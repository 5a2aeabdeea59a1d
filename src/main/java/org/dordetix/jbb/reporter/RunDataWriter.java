package org.dordetix.jbb.reporter;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.dordetix.jbb.core.comm.ConnectionClient;
import org.dordetix.jbb.core.comm.LocationInfo;
import org.dordetix.jbb.infra.IterationStatus;
import org.dordetix.jbb.infra.ProfileData;
import org.dordetix.jbb.infra.TimeData;
import org.dordetix.jbb.infra.TransferLogsAgent.TransferFileType;
import org.dordetix.jbb.infra.validation.ValidationReport;
import org.dordetix.jbb.reporter.data.DataWriter;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Wraps what the controller records in frames and hands them to a {@link DataWriter}, ending a
 * checksum block every given number of frames and the stream on close. Several threads write at
 * once, so every frame goes through a synchronized method. The writer opens itself on first use
 * if nobody opened it; writes after close are ignored.
 */
public class RunDataWriter implements AutoCloseable {

    private final DataWriter dataWriter;
    private final int framesPerBlock;
    /**
     * Frames written since the last block ended; reset to 0 at each flush.
     */
    private int framesInBlock;
    private boolean opened;
    private boolean closed;
    /**
     * Only meaningful as a difference to a later System.nanoTime().
     */
    private long openNanos;

    public RunDataWriter(DataWriter dataWriter) {
        // With 1, every frame ends its own checksum block.
        this(dataWriter, 1);
    }

    /**
     * @param framesPerBlock number of frames after which a checksum block ends
     */
    public RunDataWriter(DataWriter dataWriter, int framesPerBlock) {
        this.dataWriter = dataWriter;
        this.framesPerBlock = framesPerBlock;
    }

    public synchronized void open(ConnectionClient connectionClient) throws IOException {
        // A second open does nothing, and its connection client is ignored.
        if (!opened) {
            dataWriter.open(connectionClient);
            openNanos = System.nanoTime();
            opened = true;
        }
    }

    public synchronized void write(Frame frame) {
        if (closed) {
            return;
        }
        // A writer nobody opened is opened here with no connection client.
        ensureOpen();
        try {
            dataWriter.write(frame);
            // Example: with 3, blocks end after frames 3, 6, 9 and so on. A value of 0 or less
            // ends a block after every frame.
            if (++framesInBlock >= framesPerBlock) {
                dataWriter.flush();
                framesInBlock = 0;
            }
        } catch (IOException e) {
            // Unchecked, so the typed write methods need no IOException handling.
            throw new IllegalStateException("Cannot write to binary log", e);
        }
    }

    public void write(ProfileData profileData) {
        write(new StatsFrame(profileData));
    }

    public void write(Map<String, JbbProperties> properties) {
        write(new PropertiesFrame(properties));
    }

    public void write(ValidationReport report) {
        write(new ValidationFrame(report));
    }

    public void write(TimeData timeData) {
        write(new TimeDataFrame(timeData));
    }

    public void write(String agent, byte[] data, TransferFileType type) {
        write(new LogRecordFrame(agent, data, type));
    }

    public void writeMark(String key, String value) {
        write(new MarkFrame(key, value));
    }

    public void writeAgentInfo(String agent, Collection<LocationInfo> locations) {
        write(new AgentInfoFrame(agent, locations));
    }

    public synchronized void writeRunStatus(IterationStatus status) {
        // Opening first sets openNanos; otherwise the first status would be timed from 0 rather
        // than from the open.
        ensureOpen();
        write(new RunStatusFrame(status, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - openNanos)));
    }

    private void ensureOpen() {
        try {
            open(null);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open binary log", e);
        }
    }

    /**
     * Ends the last block, then the stream, and closes the data writer.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        // An unused writer is still opened, so the log always ends with an end-of-stream frame.
        ensureOpen();
        try {
            // Skipped when the last block already ended, so no empty block is written.
            if (framesInBlock > 0) {
                dataWriter.flush();
            }
            dataWriter.write(new EndOfStreamFrame());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot close binary log", e);
        } finally {
            // Set even when the final writes fail, so a second close does nothing.
            closed = true;
            dataWriter.close();
        }
    }
}
