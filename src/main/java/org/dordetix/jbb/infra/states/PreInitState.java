/*
 * State subtype whose string form is "PreInit".
 */
package org.dordetix.jbb.infra.states;

public class PreInitState extends AbstractState {
	private static final long serialVersionUID = 3213781026874968196L;

	@Override
	public String toString() {
		return "PreInit";
	}
}
