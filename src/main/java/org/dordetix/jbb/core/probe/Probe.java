package org.dordetix.jbb.core.probe;

import java.util.Map;

import org.dordetix.jbb.core.ResetMode;

/**
 * Collects named statistics and can be nested into labelled child probes.
 */
public interface Probe {

    void inc(String statName);

    void add(String statName, long inc);

    void countType(String statName, Object t);

    void countType(String statName, Object t, long inc);

    void sample(String statName, Object sample);

    /**
     * Should this Probe no longer receive data, except for when cleaning up the data structures?
     * @return true if this Probe should no longer receive data
     */
    boolean shouldGoInsane();
    
    /**
     * Returns a child probe for the given label.
     */
    Probe getChild(String label);

    /**
     * Reset all the data in this Probe
     * @param resetMode Should the reset be interval or whole-run
     */
    void reset(ResetMode resetMode);

    /**
     * Returns a snapshot of the collected statistics, keyed by statistic name.
     */
    Map<String, Object> get();
}
