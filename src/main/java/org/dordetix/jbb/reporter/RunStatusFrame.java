/*
 * Serializable frame that pairs an IterationStatus with a long time; both fields are final and set
 * once by the constructor, so a frame cannot change after it is written.
 */
package org.dordetix.jbb.reporter;

import org.dordetix.jbb.infra.IterationStatus;

/**
 * Outcome of one iteration, stamped in milliseconds since the log was opened.
 */
public class RunStatusFrame implements Frame {

    private static final long serialVersionUID = -5032553003484374718L;

    private final IterationStatus status;
    private final long time;

    public RunStatusFrame(IterationStatus status, long time) {
        this.status = status;
        this.time = time;
    }

    public IterationStatus getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    @Override
    public Frame cleanForSubmission(CleanForSubmissionContext ctx) {
        // Nothing in the frame is stripped for submission, so the frame itself is returned.
        return this;
    }

    @Override
    public String toString() {
        return "Run status at " + time + " ms: " + status;
    }
}
