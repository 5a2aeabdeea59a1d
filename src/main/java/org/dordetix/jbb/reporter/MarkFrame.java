package org.dordetix.jbb.reporter;

/**
 * A named value the controller records once, such as the benchmark version or the high bound IR.
 */
public class MarkFrame implements Frame {

    private static final long serialVersionUID = 2960386245470452287L;

    private final String key;
    private final String value;

    /**
     * Values are strings, so a number such as the high bound IR is formatted by the caller and
     * must be parsed by readers.
     */
    public MarkFrame(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public Frame cleanForSubmission(CleanForSubmissionContext ctx) {
        // Marks stay in the published copy.
        return this;
    }

    @Override
    public String toString() {
        return "Mark: " + key + " = " + value;
    }
}
