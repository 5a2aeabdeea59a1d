package org.dordetix.jbb.reporter;

import java.util.List;

/**
 * Keeps only the small frames in memory and reads the statistics from the binary log again on
 * each pass.
 */
public class StreamingSourceData extends SourceData {

    public StreamingSourceData(String file) {
        super(file);
    }

    @Override
    protected void visitAll(List<Visitor> visitors) {
        // Every pass reads the log again from the start, which trades read time for bounded
        // memory.
        try (RunDataReader reader = new RunDataReader(file)) {
            Frame frame;
            while ((frame = reader.getNextPoint()) != null) {
                // Other frames were already kept by ensureRead.
                if (frame instanceof StatsFrame) {
                    // Each frame goes to every visitor, in list order, before the next frame is
                    // read.
                    for (Visitor visitor : visitors) {
                        visitor.visit((StatsFrame) frame);
                    }
                }
            }
        }
    }
}
