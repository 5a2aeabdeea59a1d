package org.dordetix.jbb.reporter;

import org.dordetix.jbb.infra.TimeData;

/**
 * Just a wrapper of the TimeData. All TimeData objects will be collected
 * during the run and will be added to the rawfile as TimeData frame.
 * The reason to have this wrapper is to allow Java serialization collect object
 * reference and don't add it to the rawfile multiple times
 */
public class TimeDataFrame implements Frame {

    private static final long serialVersionUID = 150930941115511851L;

    private TimeData timeData;

    public TimeDataFrame(TimeData timeData) {
        this.timeData = timeData;
    }

    public TimeData getTimeData() {
        return timeData;
    }

    @Override
    public String toString() {
        return "Time Data: " + timeData;
    }

    @Override
    public Frame cleanForSubmission(CleanForSubmissionContext ctx) {
        // Holds nothing to strip, so the same frame is returned.
        return this;
    }
}
