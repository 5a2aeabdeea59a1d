/*
 * Serializable result of one validation round at a given level, held as requirement name to agent
 * name to line. getResult folds every line into one verdict: any ERROR or FAILED gives FAILED,
 * otherwise any WARNING gives WARNING, otherwise PASSED. It collects each distinct message only
 * once. getApplicableEntries narrows a single requirement row, and toString prints the whole
 * table.
 */
package org.dordetix.jbb.infra.validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValidationReport implements Serializable {

    private static final long serialVersionUID = -809008668019567183L;
    private final ValidationLevel level;
    // report entries is a map: requirement name -> agent name -> result
    private final Map<String, Map<String, ValidationReportLine>> report;

    public ValidationReport(ValidationLevel level, Map<String, Map<String, ValidationReportLine>> report) {
        super();
        this.level = level;
        // The map is stored as given, not copied, and getReport returns that same map.
        this.report = report;
    }

    public Map<String, Map<String, ValidationReportLine>> getReport() {
        return report;
    }

    public ValidationLevel getLevel() {
        return level;
    }

    /**
     * @return - unified result for the particular report row
     */
    public Map<String, ValidationReportLine> getApplicableEntries(String taskName) {
        Map<String, ValidationReportLine> result = new HashMap<String, ValidationReportLine>();
        // An unknown task name yields an empty map.
        Map<String, ValidationReportLine> entries = report.get(taskName);
        if (entries == null) {
            return result;
        }
        boolean allPassed = true;
        for (Map.Entry<String, ValidationReportLine> entry : entries.entrySet()) {
            // NOT_APPLICABLE lines are left out. If isPassed holds for every remaining line, or
            // none remain, the row collapses to one PASSED line under the key "All". Otherwise the
            // result lists the applicable lines by agent.
            if (entry.getValue().getResult() != ValidationResult.NOT_APPLICABLE) {
                result.put(entry.getKey(), entry.getValue());
                allPassed &= entry.getValue().isPassed();
            }
        }
        return allPassed ? Collections.singletonMap("All", new ValidationReportLine(ValidationResult.PASSED)) : result;
    }

    /**
     * @return - unified result for all report
     */
    public ValidationResult getResult() {
        // Uses a throwaway list, so only the verdict is returned.
        return getResult(new ArrayList<String>());
    }

    /**
     * the methods adds reasons of failure/warnings to the messages parameter
     * 
     * @param messages - list to add reasons to
     * @return - unified result for all report
     */
    public ValidationResult getResult(List<String> messages) {
        boolean warning = false;
        boolean failure = false;
        // Every line of every requirement is inspected, so a single agent's failure fails the
        // whole report.
        for (Map.Entry<String, Map<String, ValidationReportLine>> entry : report.entrySet()) {
            for (ValidationReportLine line : entry.getValue().values()) {
                String message = null;
                switch (line.getResult()) {
                case ERROR:
                case FAILED:
                    message = entry.getKey() + " failed";
                    failure = true;
                    break;
                case WARNING:
                    message = entry.getKey() + " requires explanation";
                    warning = true;
                    break;
                // PASSED and NOT_APPLICABLE add no message and leave the verdict unchanged.
                default:
                    break;
                }
                // Each message is added once even when several agents report it, and messages
                // already in the caller's list are not repeated. For example, two agents failing
                // "X" add one "X failed".
                if (message != null && !messages.contains(message)) {
                    messages.add(message);
                }
            }
        }

        // FAILED outranks WARNING, so a report with both yields FAILED while both kinds of message
        // are still recorded.
        if (failure) {
            return ValidationResult.FAILED;
        }
        else if (warning) {
            return ValidationResult.WARNING;
        }
        else {
            return ValidationResult.PASSED;
        }
    }

    @Override
    public String toString() {
        // Output starts with the level name, followed by each requirement and one line per agent
        // using the line's toString.
        StringBuilder result = new StringBuilder(level.toString());
        result.append(" report\n");
        for (Map.Entry<String, Map<String, ValidationReportLine>> reportEntry : report.entrySet()) {
            result.append(reportEntry.getKey());
            result.append(" result:\n");
            for (Map.Entry<String, ValidationReportLine> line : reportEntry.getValue().entrySet()) {
                result.append(line.getKey());
                result.append(" ");
                result.append(line.getValue());
                result.append("\n");
            }
        }
        return result.toString();
    }
}
