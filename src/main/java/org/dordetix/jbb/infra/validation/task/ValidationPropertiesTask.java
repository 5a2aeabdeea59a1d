/*
 * Checks every defined jbb property for compliance on whichever agent runs it: the controller, a
 * backend and a transaction injector all route to one shared routine. Each property's check may
 * add text to a common message, and FAILED and WARNING outcomes are merged into the returned
 * result.
 */
package org.dordetix.jbb.infra.validation.task;

import java.util.logging.Logger;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.infra.validation.ValidationAgent;
import org.dordetix.jbb.infra.validation.ValidationBackendAgent;
import org.dordetix.jbb.infra.validation.ValidationManager;
import org.dordetix.jbb.infra.validation.ValidationResult;
import org.dordetix.jbb.infra.validation.ValidationTxInjectorAgent;
import org.dordetix.jbb.infra.validation.response.ValidationResponse;
import org.dordetix.jbb.util.JbbProperties;
import org.dordetix.jbb.util.Property;
import org.dordetix.jbb.util.PropertyCompliance;

/**
 *  Properties check task (all nodes).
 */
public class ValidationPropertiesTask extends ValidationTask {

	@Override
	public Response execute(ValidationManager controllerAgent) {
		return executeComplianceTask(controllerAgent);
	}

	@Override
    public Response execute(ValidationBackendAgent backendAgent) {
        return executeComplianceTask(backendAgent);
    }

	@Override
    public Response execute(ValidationTxInjectorAgent txInjectordAgent) {
        return executeComplianceTask(txInjectordAgent);
    }
	
	/**
	 * The result starts at PASSED and stays there while every property reports something other
	 * than FAILED or WARNING.
	 */
	private Response executeComplianceTask(ValidationAgent validationAgent) {
	    Logger logger = Logger.getLogger(getClass().getName() + "." + validationAgent.getName());
	    logger.info("Checking properties compliance...");
	    ValidationResult validationResult = ValidationResult.PASSED;
	    PropertyCompliance compliance;
	    StringBuilder message = new StringBuilder();
	    for (Property<?> prop : JbbProperties.getPropDefs().values()) {
	        // The same builder is passed to every check, so all findings end up in one message.
	        compliance = JbbProperties.getInstance().checkCompliance(prop, message);
	        switch (compliance) {
            case FAILED:
                // The outcome is merged through ValidationResult.max rather than assigned, so the
                // latest property does not simply overwrite the running result.
                validationResult = ValidationResult.max(validationResult, ValidationResult.FAILED);
                break;
            case WARNING:
                validationResult = ValidationResult.max(validationResult, ValidationResult.WARNING);
                break;
            default:
                // everything is OK
            }
        }
        logger.info("Properties validation completed");
        // Trimming drops leading and trailing whitespace from the collected text, such as a final
        // line break.
        return new ValidationResponse(validationResult, message.toString().trim());
    }
}
