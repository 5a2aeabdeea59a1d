package org.dordetix.jbb.reporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dordetix.jbb.infra.IterationStatus;
import org.dordetix.jbb.infra.TimeData;
import org.dordetix.jbb.infra.validation.ValidationReport;
import org.dordetix.jbb.util.JbbProperties;

/**
 * The reporter's view of a binary log. {@link #ensureRead()} is called once before anything else;
 * afterwards the data is only read, by many tasks at once. Statistics are seen through visitor
 * passes, every other frame through the getters, in log order.
 */
public abstract class SourceData {

    /**
     * Insertion order is kept; a repeated key keeps its first position and its last value.
     */
    private final Map<String, String> marks = new LinkedHashMap<>();
    private final List<IterationStatus> statuses = new ArrayList<>();
    private final List<Map<String, JbbProperties>> properties = new ArrayList<>();
    private final List<ValidationReport> validationReports = new ArrayList<>();
    private final List<TimeData> timeData = new ArrayList<>();
    private final List<LogRecordFrame.LogDataChunk> logRecords = new ArrayList<>();
    /**
     * Stays false until a read reaches the end of the log, and also when there is no file.
     */
    private boolean dataValid;
    private boolean read;

    /**
     * The binary log, or null when there is none.
     */
    protected final String file;

    protected SourceData(String file) {
        this.file = file;
    }

    /**
     * Shows every statistics frame, in log order, to each of the visitors.
     */
    protected abstract void visitAll(List<Visitor> visitors);

    /**
     * Reads the whole log once, keeping every frame but the statistics, which go to
     * {@link #keepStats(StatsFrame)}.
     */
    public synchronized void ensureRead() {
        // Only the first call reads. Without a file, all lists stay empty and the data counts as
        // not valid.
        if (read || file == null) {
            return;
        }
        // Set before reading, so a read that throws is not retried and the data seen afterwards is
        // partial.
        read = true;
        try (RunDataReader reader = new RunDataReader(file)) {
            Frame frame;
            while ((frame = reader.getNextPoint()) != null) {
                // Frames of any other type are skipped.
                if (frame instanceof StatsFrame) {
                    keepStats((StatsFrame) frame);
                } else if (frame instanceof MarkFrame) {
                    marks.put(((MarkFrame) frame).getKey(), ((MarkFrame) frame).getValue());
                } else if (frame instanceof RunStatusFrame) {
                    statuses.add(((RunStatusFrame) frame).getStatus());
                } else if (frame instanceof PropertiesFrame) {
                    properties.add(((PropertiesFrame) frame).getProperties());
                } else if (frame instanceof ValidationFrame) {
                    validationReports.add(((ValidationFrame) frame).getReport());
                } else if (frame instanceof TimeDataFrame) {
                    timeData.add(((TimeDataFrame) frame).getTimeData());
                } else if (frame instanceof LogRecordFrame) {
                    logRecords.add(((LogRecordFrame) frame).getChunk());
                }
            }
            // Reached only after the whole log was read.
            dataValid = reader.isDataValid();
        }
    }

    /**
     * Subclasses that keep statistics in memory override this; by default the frame is dropped.
     */
    protected void keepStats(StatsFrame frame) {
        // Dropped unless the implementation keeps statistics in memory
    }

    /**
     * Runs the visitors that want to run over all statistics frames, once.
     */
    public void runPass(Collection<? extends Visitor> visitors) {
        final List<Visitor> active = new ArrayList<>();
        for (Visitor visitor : visitors) {
            // Visitors that do not want to run see no frames. When none want to run, the log is
            // not read at all.
            if (visitor.shouldRun()) {
                active.add(visitor);
            }
        }
        if (!active.isEmpty()) {
            visitAll(active);
        }
    }

    public void runPass(Visitor... visitors) {
        runPass(Arrays.asList(visitors));
    }

    public void runPass(Collection<? extends Visitor> visitors, Collection<? extends Visitor> others) {
        // Both groups share one pass, so the log is read only once for them.
        final List<Visitor> all = new ArrayList<>(visitors);
        all.addAll(others);
        runPass(all);
    }

    /**
     * @return the marks by name; a repeated mark keeps its last value
     */
    public Map<String, String> getMarks() {
        // These are read-only views of the live collections, and they are complete only after
        // ensureRead.
        return Collections.unmodifiableMap(marks);
    }

    public Iterable<IterationStatus> getStatuses() {
        return Collections.unmodifiableList(statuses);
    }

    /**
     * @return first the default properties, then the values of each initialization
     */
    public Iterable<Map<String, JbbProperties>> getProperties() {
        return Collections.unmodifiableList(properties);
    }

    public Iterable<ValidationReport> getValidationReports() {
        return Collections.unmodifiableList(validationReports);
    }

    /**
     * @return a serializable collection, as it is stored in the raw file
     */
    public Iterable<TimeData> getTimeData() {
        return Collections.unmodifiableList(timeData);
    }

    public Iterable<LogRecordFrame.LogDataChunk> getLogRecords() {
        return Collections.unmodifiableList(logRecords);
    }

    /**
     * @return whether the log was complete and every checksum matched
     */
    public boolean isDataValid() {
        return dataValid;
    }

    public void shutdown() {
        // Nothing is held open between passes
    }
}
