/*
 * Base for every validation request: besides acting as a normal request, each one supplies a
 * readable description and the task that runs it on a validation agent.
 */
package org.dordetix.jbb.infra.validation.request;

import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.infra.validation.task.ValidationTask;

/**
 * Any request to be processed during validation.
 */
public abstract class ValidationRequest extends AbstractRequest {
    private static final long serialVersionUID = -7694048026603421079L;

    public abstract String getDescription();

    public abstract ValidationTask getTask();
}
