/*
 * Validation agent that wraps a BackendAgent under the same base name. It runs tasks through
 * task.execute(this), giving them access to the backend's headquarters and to its supermarkets
 * indexed by name.
 */
package org.dordetix.jbb.infra.validation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.infra.BackendAgent;
import org.dordetix.jbb.infra.validation.task.ValidationTask;
import org.dordetix.jbb.sm.SM;

public class ValidationBackendAgent extends ValidationAgent {

    private final BackendAgent agent;

    public ValidationBackendAgent(BackendAgent agent) {
        super(agent.getName());
        this.agent = agent;
    }

    @Override
    public Response execute(ValidationTask task) {
        return task.execute(this);
    }

    public Collection<HQ> getHeadquarters() {
        return agent.getHeadquarters();
    }

    /**
     * Builds a new map keyed by each supermarket's name, so a later supermarket with a duplicate
     * name replaces an earlier one. Callers get a read-only view.
     */
    public Map<String, SM> getSupermarkets() {
        Map<String, SM> result = new HashMap<String, SM>();
        for (SM s : agent.getSupermarkets()) {
            result.put(s.getName(), s);
        }
        return Collections.unmodifiableMap(result);
    }
}
