/*
 * Reports one agent State, stored as given and printed with its own toString, so
 * RunningState(1.0f) appears as "Current state: Running (IR = 1.0)".
 */
package org.dordetix.jbb.infra.response;

import org.dordetix.jbb.core.comm.AbstractResponse;
import org.dordetix.jbb.infra.states.State;

/**
 * Carries the current state of an agent.
 */
public class CurrentStateResponse extends AbstractResponse {
    private static final long serialVersionUID = 3946035286430937316L;

    private final State state;

    public CurrentStateResponse(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    @Override
    public String toString() {
        return "Current state: " + state;
    }
}
