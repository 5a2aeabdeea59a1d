/*
 * Base for agents that answer validation requests. handle turns each incoming request into exactly
 * one response, in the same order, and passes the task of every ValidationRequest to the
 * subclass's execute. Any other request gets an ERROR ValidationResponse. The agent registers
 * under a name that Conventions derives from the given name.
 */
package org.dordetix.jbb.infra.validation;

import java.util.ArrayList;
import java.util.List;

import org.dordetix.jbb.core.Conventions;
import org.dordetix.jbb.core.comm.AbstractConnectionClient;
import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.infra.validation.request.ValidationRequest;
import org.dordetix.jbb.infra.validation.response.ValidationResponse;
import org.dordetix.jbb.infra.validation.task.ValidationTask;

/**
 * Base class for agents which are subject of validation
 */
public abstract class ValidationAgent extends AbstractConnectionClient {

    public ValidationAgent(String name) {
        // ValidationManager addresses agents through the same Conventions.getValidationAgentName
        // mapping, so both sides must derive names the same way.
        super(Conventions.getValidationAgentName(name));
    }

    /**
     * Processes validation requests
     */
    @Override
    public List<Response> handle(String from, List<Request> requests, int currentTier, int targetTier) {
        List<Response> result = new ArrayList<Response>();
        // Responses keep request order, because ValidationManager matches response i to request i.
        for (Request request : requests) {
            if (request instanceof ValidationRequest) {
                ValidationTask task = ((ValidationRequest) request).getTask();
                result.add(execute(task));
            }
            else {
                result.add(new ValidationResponse(ValidationResult.ERROR, "Unknown validation request: " + request));
            }
        }
        return result;
    }

    /**
     * Subclasses in this package implement this as task.execute(this), so the task receives the
     * concrete agent type.
     */
    public abstract Response execute(ValidationTask task);
}
