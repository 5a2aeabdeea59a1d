/*
 * An infrastructure request naming one target State, stored as given; getState returns it and
 * toString uses it.
 */
package org.dordetix.jbb.infra.request;

import org.dordetix.jbb.infra.states.State;

/**
 * Asks an agent to move to the given state.
 */
public class StateChangeRequest extends InfraRequest {
    private static final long serialVersionUID = 5208418262779622465L;

    private final State state;

    public StateChangeRequest(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    @Override
    public String toString() {
        return "Change state to " + state;
    }
}
