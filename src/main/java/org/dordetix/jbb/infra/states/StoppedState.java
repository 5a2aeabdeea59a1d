/*
 * State subtype whose string form is "Stopped".
 */
package org.dordetix.jbb.infra.states;

public class StoppedState extends AbstractState {
	private static final long serialVersionUID = -782905047760190769L;

	@Override
	public String toString() {
		return "Stopped";
	}
}
