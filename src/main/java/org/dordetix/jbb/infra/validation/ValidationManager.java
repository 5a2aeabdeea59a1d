/*
 * Runs a validation round. It sends one request to every known agent in parallel through the
 * MapReducer, gathers their ValidationResponses, and arranges them into a ValidationReport keyed
 * by request description, then by agent name. The manager's own name is in the agent list, so it
 * answers the same request through the same messaging path. Any failure in the parallel step
 * surfaces as a ControllerException.
 */
package org.dordetix.jbb.infra.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dordetix.jbb.core.Conventions;
import org.dordetix.jbb.core.collections.CreateHashMap;
import org.dordetix.jbb.core.collections.CreateMap;
import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.mapreduce.Actor;
import org.dordetix.jbb.core.mapreduce.MapReducer;
import org.dordetix.jbb.infra.ControllerException;
import org.dordetix.jbb.infra.validation.request.ValidationInventoryRequest;
import org.dordetix.jbb.infra.validation.request.ValidationPropertiesRequest;
import org.dordetix.jbb.infra.validation.request.ValidationRequest;
import org.dordetix.jbb.infra.validation.response.ValidationResponse;
import org.dordetix.jbb.infra.validation.task.ValidationTask;
import org.dordetix.jbb.util.InstanceFactory;

public class ValidationManager extends ValidationAgent {

    private final Collection<String> validationAgents;
    private final MapReducer mapReducer;

    public ValidationManager(String name, Collection<String> agents, MapReducer mapReducer) {
        super(name);
        // Copies the given names, so adding this manager's own name leaves the caller's collection
        // unchanged.
        validationAgents = new ArrayList<String>(agents);
        validationAgents.add(name);
        this.mapReducer = mapReducer;
    }

    @Override
    public Response execute(ValidationTask task) {
        return task.execute(this);
    }

    /**
     * Request and validate inventory/properties from all known validation agents
     */
    public ValidationReport validate(final ValidationLevel label) throws ControllerException {
        final List<Request> requests = new ArrayList<Request>();
        // The COMPLIANCE level asks for properties and every other level asks for inventory;
        // exactly one request is sent to each agent.
        if (label == ValidationLevel.COMPLIANCE) {
            requests.add(new ValidationPropertiesRequest());
        }
        else {
            requests.add(new ValidationInventoryRequest());
        }

        Map<String, List<ValidationResponse>> result = parallelDo(validationAgents, new Actor<String, List<ValidationResponse>>() {

            @Override
            public List<ValidationResponse> act(String value) throws Exception {
                List<ValidationResponse> result = new ArrayList<ValidationResponse>();
                // A reply of any other type becomes an ERROR response, so the report still has one
                // line for each request.
                for (Response response : getLink().sendRequest(Conventions.getValidationAgentName(value), 0, requests)) {
                    if (response instanceof ValidationResponse) {
                        result.add((ValidationResponse) response);
                    }
                    else {
                        result.add(new ValidationResponse(ValidationResult.ERROR, "ValidationResponse expected: " + response.toString()));
                    }
                }
                return result;
            }
        });

        // Builds a map from requirement description to agent name to line. getOrCreate makes a new
        // inner HashMap through HashMapInstanceFactory for each new description.
        CreateMap<String, Map<String, ValidationReportLine>> reportMap = new CreateHashMap<String, Map<String, ValidationReportLine>>(new HashMapInstanceFactory());
        for (Map.Entry<String, List<ValidationResponse>> entry : result.entrySet()) {
            // Response i is paired with request i by position, which matches the order
            // ValidationAgent.handle keeps.
            for (int i = 0; i < entry.getValue().size(); i++) {
                ValidationRequest request = (ValidationRequest) requests.get(i);
                ValidationResponse response = entry.getValue().get(i);
                reportMap.getOrCreate(request.getDescription()).put(entry.getKey(),
                        new ValidationReportLine(response.getResult(), response.getMessage()));
            }
        }
        return new ValidationReport(label, reportMap);
    }

    /**
     * Wraps any Throwable from the MapReducer, errors included, in a ControllerException, and
     * otherwise returns the MapReducer's result map.
     */
    private <T, E> Map<T, E> parallelDo(Collection<T> values, Actor<T, E> actor) throws ControllerException {
        try {
            return mapReducer.map(values, actor);
        } catch (Throwable e) {
            throw new ControllerException(e);
        }
    }

    /**
     * Supplies an empty HashMap each time a new requirement row is created.
     */
    private static class HashMapInstanceFactory implements InstanceFactory<Map<String, ValidationReportLine>> {
        private static final long serialVersionUID = 536358814029340623L;

        @Override
        public Map<String, ValidationReportLine> getInstance() {
            return new HashMap<String, ValidationReportLine>();
        }

    }
}
