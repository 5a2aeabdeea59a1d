/*
 * Validation agent for a TxInjectorAgent. It keeps only the agent's name and runs tasks through
 * task.execute(this), so tasks receive this type.
 */
package org.dordetix.jbb.infra.validation;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.infra.TxInjectorAgent;
import org.dordetix.jbb.infra.validation.task.ValidationTask;

public class ValidationTxInjectorAgent extends ValidationAgent {

    public ValidationTxInjectorAgent(TxInjectorAgent agent) {
        super(agent.getName());
    }

    @Override
    public Response execute(ValidationTask task) {
        return task.execute(this);
    }
}
