package org.dordetix.jbb.reporter;

/**
 * Last frame of a complete log; a log without it was cut short.
 */
public class EndOfStreamFrame implements Frame {

    private static final long serialVersionUID = 6151716658376585062L;

    @Override
    public Frame cleanForSubmission(CleanForSubmissionContext ctx) {
        // Kept in the published copy so that it still shows the log is complete.
        return this;
    }

    @Override
    public String toString() {
        return "End of stream";
    }
}
