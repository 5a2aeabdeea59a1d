/*
 * One serializable result line with an optional message; isPassed compares the result by identity
 * with PASSED, and toString shows the message only when one is set.
 */
package org.dordetix.jbb.infra.validation;

import java.io.Serializable;

/**
 * One line of a validation report: a result and what it was about.
 */
public class ValidationReportLine implements Serializable {
    private static final long serialVersionUID = 4920416823117622938L;

    private final ValidationResult result;
    private final String message;

    public ValidationReportLine(ValidationResult result, String message) {
        this.result = result;
        this.message = message;
    }

    public ValidationReportLine(ValidationResult result) {
        this(result, null);
    }

    public ValidationResult getResult() {
        return result;
    }

    public boolean isPassed() {
        // A null result gives false.
        return result == ValidationResult.PASSED;
    }

    @Override
    public String toString() {
        // With a null message only the result's text prints; otherwise the message follows after
        // ": ".
        return message == null ? String.valueOf(result) : result + ": " + message;
    }
}
