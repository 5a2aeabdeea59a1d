package org.dordetix.jbb.reporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the whole binary log into memory once, so passes need no further reading.
 */
public class InMemorySourceData extends SourceData {

    /**
     * Only StatsFrames are kept, since they are all the visitors read.
     */
    private final List<StatsFrame> stats = new ArrayList<>();

    public InMemorySourceData(String file) {
        super(file);
    }

    @Override
    protected void keepStats(StatsFrame frame) {
        stats.add(frame);
    }

    @Override
    protected void visitAll(List<Visitor> visitors) {
        // Frames are the outer loop, so every visitor sees frame one before any visitor sees frame
        // two, in stored order.
        for (StatsFrame frame : stats) {
            for (Visitor visitor : visitors) {
                visitor.visit(frame);
            }
        }
    }
}
