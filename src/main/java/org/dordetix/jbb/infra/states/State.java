package org.dordetix.jbb.infra.states;

/**
 * Marker interface for states.
 */
public interface State {

}
