/*
 * Describes the validation step that compares each SM's actual inventory with the inventory mirror
 * its HQ keeps, and hands out the task that performs it.
 */
package org.dordetix.jbb.infra.validation.request;

import org.dordetix.jbb.infra.validation.task.ValidationInventoryTask;
import org.dordetix.jbb.infra.validation.task.ValidationTask;

/**
 * Validation request to compare HQ and SM's inventory.
 */
public class ValidationInventoryRequest extends ValidationRequest {
    private static final long serialVersionUID = -4347055068126917743L;

    @Override
    public String getDescription() {
        return "Compare SM and HQ Inventory";
    }

    @Override
    public ValidationTask getTask() {
        // A fresh task is built on each call.
        return new ValidationInventoryTask();
    }

    @Override
    public String toString() {
        return ValidationInventoryRequest.class.getSimpleName();
    }
}
