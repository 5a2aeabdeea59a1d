package org.dordetix.jbb.reporter;

/**
 * Marks the end of a checksum block; the {@link ChecksumFrame} of the block follows it. All
 * instances are equal, as the frame carries nothing.
 */
public class EndOfBlockFrame implements Frame {

    private static final long serialVersionUID = -1467335820926510354L;

    @Override
    public Frame cleanForSubmission(CleanForSubmissionContext ctx) {
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        // Any two instances are equal, subclasses included. hashCode returns the class hash so
        // that all equal frames share it.
        return obj instanceof EndOfBlockFrame;
    }

    @Override
    public int hashCode() {
        return EndOfBlockFrame.class.hashCode();
    }

    @Override
    public String toString() {
        return "End of block";
    }
}
