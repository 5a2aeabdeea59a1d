package org.dordetix.jbb.reporter;

import java.util.List;

/**
 * Stands for a missing binary log, when the report is rebuilt from a raw file alone: no frames,
 * and data that is not valid.
 */
public class EmptySourceData extends SourceData {

    public EmptySourceData() {
        super(null);
    }

    @Override
    protected void visitAll(List<Visitor> visitors) {
        // No statistics
    }
}
