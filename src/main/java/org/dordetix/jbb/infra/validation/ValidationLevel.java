package org.dordetix.jbb.infra.validation;

/**
 * Validation levels
 */
public enum ValidationLevel {
    /**
     * Issues checked during Compliance stage
     */
    COMPLIANCE(true),

    /**
     * Issues checked for run correctness
     */
    CORRECTNESS(true),

    /**
     * Issues checked during Snapshot stage
     */
    SNAPSHOT,

    /**
     * Issues checked during RTCurve
     */
    RTCURVE,

    /**
     * Issues checked per load level
     */
    LOADLEVEL,

    /**
     * Issues checked during Profile stage
     */
    PROFILE;

    /**
     * Only COMPLIANCE and CORRECTNESS are required; the no-argument constructor defaults to false.
     */
    private final boolean isRequired;

    private ValidationLevel(boolean isRequired) {
        this.isRequired = isRequired;
    }

    private ValidationLevel() {
        this(false);
    }

    /**
     * @return <code>true</code> if should be executed to accept measurement
     */
    public boolean isRequired() {
        return isRequired;
    }
}
