package org.dordetix.jbb.core.threadpools;

import java.io.Serializable;

/**
 * Counts of the responses a pool has produced since it was created: successful, partly successful,
 * failed, and all of them together (including responses of none of these kinds).
 */
public class PoolPerfomanceData implements Serializable {

    private static final long serialVersionUID = -2213946322071542245L;

    private final long successful;
    private final long partial;
    private final long failed;
    private final long totalProcessed;

    public PoolPerfomanceData(long successful, long partial, long failed, long totalProcessed) {
        this.successful = successful;
        this.partial = partial;
        this.failed = failed;
        this.totalProcessed = totalProcessed;
    }

    /**
     * Sums this and the other data.
     */
    public PoolPerfomanceData add(PoolPerfomanceData other) {
        // Neither operand changes. {1, 0, 2, 3} plus {4, 1, 0, 5} gives {5, 1, 2, 8}.
        return new PoolPerfomanceData(successful + other.successful, partial + other.partial,
                failed + other.failed, totalProcessed + other.totalProcessed);
    }

    public long getSuccessful() {
        return successful;
    }

    public long getPartial() {
        return partial;
    }

    public long getFailed() {
        return failed;
    }

    public long getTotalProcessed() {
        return totalProcessed;
    }

    @Override
    public String toString() {
        // The total count appears under the label "total".
        return "{successful=" + successful + ", partial=" + partial + ", failed=" + failed
                + ", total=" + totalProcessed + "}";
    }
}
