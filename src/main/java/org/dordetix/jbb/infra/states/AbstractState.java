package org.dordetix.jbb.infra.states;

import java.io.Serializable;

/**
 * Base of the agent states: two states are equal when they are of the same class, so that a
 * request for the state an agent is already in can be told apart.
 */
public abstract class AbstractState implements State, Serializable {
    private static final long serialVersionUID = 2405342146474436237L;

    @Override
    public boolean equals(Object obj) {
        // getClass is used rather than instanceof, so a subclass state never equals its parent's
        // state.
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        // Matches equals: all instances of one class share one hash.
        return getClass().hashCode();
    }
}
