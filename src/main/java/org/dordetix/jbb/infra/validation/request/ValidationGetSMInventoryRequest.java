/*
 * Validation request naming one supermarket; getTask builds the task that does the fetch and
 * passes it that name, while getDescription returns a fixed label that does not depend on the
 * name.
 */
package org.dordetix.jbb.infra.validation.request;

import org.dordetix.jbb.infra.validation.task.ValidationGetSMInventoryTask;
import org.dordetix.jbb.infra.validation.task.ValidationTask;

/**
 * Validation request that fetches the inventory of one supermarket.
 */
public class ValidationGetSMInventoryRequest extends ValidationRequest {
    private static final long serialVersionUID = -6046745416012287393L;

    private final String smName;

    public ValidationGetSMInventoryRequest(String smName) {
        this.smName = smName;
    }

    @Override
    public String getDescription() {
        return "Get SM inventory";
    }

    @Override
    public ValidationTask getTask() {
        // Every call returns a new task, so separate calls share no task state.
        return new ValidationGetSMInventoryTask(smName);
    }

    @Override
    public String toString() {
        return ValidationGetSMInventoryRequest.class.getSimpleName() + " " + smName;
    }
}
