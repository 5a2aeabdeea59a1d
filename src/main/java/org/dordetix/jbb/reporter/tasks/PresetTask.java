/*
 * Copies the mark stored under presetIR in the source data into the reporter's parent context, so
 * later users of that context can read it under the same key.
 */
package org.dordetix.jbb.reporter.tasks;

import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;

public class PresetTask extends AbstractReporterTask {
    private static final long serialVersionUID = 3897326307829142611L;
    private final SourceData data;

    public PresetTask(Reporter reporter, SourceData data) {
        super(reporter, "Preset Task");
        this.data = data;
    }

    @Override
    protected void innerCompute() throws Throwable {
        reporter.getParentContext().put("presetIR",
                data.getMarks().get("presetIR"));
    }
}
