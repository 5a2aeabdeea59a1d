/*
 * State subtype whose string form is "Initialization".
 */
package org.dordetix.jbb.infra.states;

public class InitState extends AbstractState {
	private static final long serialVersionUID = -8347494497554337043L;

	@Override
	public String toString() {
		return "Initialization";
	}
}
