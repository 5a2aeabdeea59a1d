package org.dordetix.jbb.infra.validation.request;

import org.dordetix.jbb.infra.validation.task.ValidationPropertiesTask;
import org.dordetix.jbb.infra.validation.task.ValidationTask;

/**
 *	Validation properties request indicates that the properties of the Controller, Supermarket, HQ etc will be checked.
 */
public class ValidationPropertiesRequest extends ValidationRequest {
    /**
     * This field is package-private rather than private; it still serves as the serialization
     * version for this class.
     */
    static final long serialVersionUID = 515852088173233544L;

    @Override
    public String getDescription() {
        return "Check properties on compliance";
    }

    @Override
    public ValidationTask getTask() {
        // The returned task runs on every agent kind, unlike most tasks, which apply only to
        // backends.
        return new ValidationPropertiesTask();
    }

    @Override
    public String toString() {
        // The simple class name is used because the request carries no data beyond its type.
        return ValidationPropertiesRequest.class.getSimpleName();
    }
}
