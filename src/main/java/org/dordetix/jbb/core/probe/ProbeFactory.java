package org.dordetix.jbb.core.probe;

import org.dordetix.jbb.util.JbbProperties;

/**
 * Makes the probe that fits a profiling mode.
 */
public final class ProbeFactory {

    private ProbeFactory() {
    }

    /**
     * A new probe for the configured profiling mode.
     */
    public static Probe getDefaultProbe() {
        return getProbe(JbbProperties.getInstance().getProfilingMode());
    }

    /**
     * A new probe that drops everything for {@link ProfileMode#DISABLED} and records otherwise.
     */
    public static Probe getProbe(ProfileMode mode) {
        // Every mode other than DISABLED records, and each call returns a new probe rather than a
        // shared one.
        return mode == ProfileMode.DISABLED ? new EmptyProbe() : new RecordingProbe();
    }
}
