/*
 * State subtype whose string form is "Terminated".
 */
package org.dordetix.jbb.infra.states;

public class TerminatedState extends AbstractState {
	private static final long serialVersionUID = 1379788765748587670L;

	@Override
	public String toString() {
		return "Terminated";
	}
}
