package org.dordetix.jbb.util;

//@formatter:off

/**
 * Enum with possible results of compliance checking
 */
public enum PropertyCompliance {
    PASSED,

    WARNING,

    FAILED;

    /**
     * Returns the worse of two compliance check results.
     * 
     * @return FAILED if at least one is FAILED. WARNING if no FAILED but at least one WARNING. PASSED otherwise.
     */
    public static PropertyCompliance max(PropertyCompliance result1, PropertyCompliance result2) {
        // Relies on the declaration order PASSED < WARNING < FAILED; reordering the constants
        // changes the result.
        return values()[Math.max(result1.ordinal(), result2.ordinal())];
    }
}
