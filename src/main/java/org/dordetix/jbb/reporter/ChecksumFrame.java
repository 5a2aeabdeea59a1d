package org.dordetix.jbb.reporter;

/**
 * Running Adler-32 checksum of every byte of the log up to the end of the preceding
 * {@link EndOfBlockFrame}.
 */
public class ChecksumFrame implements Frame {

    private static final long serialVersionUID = -2170457316632335406L;

    /**
     * An Adler-32 value is an unsigned 32-bit number, so a long holds it without sign trouble.
     */
    private final long checksum;

    public ChecksumFrame(long checksum) {
        this.checksum = checksum;
    }

    public long getChecksum() {
        return checksum;
    }

    @Override
    public Frame cleanForSubmission(CleanForSubmissionContext ctx) {
        // Returned as is, so the checksum stays in the published copy.
        return this;
    }

    @Override
    public String toString() {
        return "Checksum: " + checksum;
    }
}
