package org.dordetix.jbb.infra.validation.task;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.infra.validation.ValidationBackendAgent;
import org.dordetix.jbb.infra.validation.ValidationManager;
import org.dordetix.jbb.infra.validation.ValidationResult;
import org.dordetix.jbb.infra.validation.ValidationTxInjectorAgent;
import org.dordetix.jbb.infra.validation.response.ValidationResponse;

/**
 * Task to be executed during validation. There is one execute method per agent kind; by default
 * each of them reports the task as not applicable.
 */
public abstract class ValidationTask {
    
    /**
     * Each overload defaults to NOT_APPLICABLE, so a subclass overrides only the agent kinds it
     * serves and leaves the rest to report that it does not apply.
     */
    public Response execute(ValidationManager controllerAgent) {
        return new ValidationResponse(ValidationResult.NOT_APPLICABLE);
    }

    public Response execute(ValidationBackendAgent backendAgent) {
        return new ValidationResponse(ValidationResult.NOT_APPLICABLE);
    }

    public Response execute(ValidationTxInjectorAgent txInjectordAgent) {
        return new ValidationResponse(ValidationResult.NOT_APPLICABLE);
    }
}
