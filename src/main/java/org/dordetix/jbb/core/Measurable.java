package org.dordetix.jbb.core;

import org.dordetix.jbb.core.probe.Probe;

/**
 * Something that reports statistics into a probe.
 */
public interface Measurable {

    /**
     * Attaches the probe to report into.
     */
    void instrument(Probe probe);

    /**
     * Samples the current state into the attached probe.
     */
    void sample();
}
