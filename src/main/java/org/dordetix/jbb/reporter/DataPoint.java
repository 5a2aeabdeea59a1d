package org.dordetix.jbb.reporter;

import java.io.Serializable;

/**
 * One value of a timeline at a time in nanoseconds. Points are ordered by time only.
 */
public class DataPoint implements Serializable, Comparable<DataPoint> {

    private static final long serialVersionUID = -6360465839402451493L;

    private final long time;
    private final double value;

    public DataPoint(long time, double value) {
        this.time = time;
        this.value = value;
    }

    public long getTime() {
        return time;
    }

    public double getValue() {
        return value;
    }

    @Override
    public int compareTo(DataPoint other) {
        // The value is ignored, so two different points at the same time compare as 0. A TreeSet
        // would keep only one of them.
        return Long.compare(time, other.time);
    }

    @Override
    public String toString() {
        return time + ": " + value;
    }
}
