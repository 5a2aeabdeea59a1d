package org.dordetix.jbb.infra.validation;

/**
 * Possible validation results
 */
public enum ValidationResult {
    NOT_APPLICABLE, PASSED, WARNING, FAILED, ERROR;
    /**
     * The method returns more serious result: ERROR > FAILED > WARNING > PASSED
     */
    public static ValidationResult max(ValidationResult result1, ValidationResult result2) {
        // Depends on declaration order, so reordering the constants changes the result.
        // NOT_APPLICABLE ranks lowest.
        return values()[Math.max(result1.ordinal(), result2.ordinal())];
    }
}
