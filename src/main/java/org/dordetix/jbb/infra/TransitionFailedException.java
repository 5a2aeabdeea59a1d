/*
 * An exception that is thrown with a message and, optionally, a cause when a state transition
 * fails.
 */
package org.dordetix.jbb.infra;

/**
 * Thrown when a state transition fails.
 */
public class TransitionFailedException extends Exception {

	private static final long serialVersionUID = 7813025858432257117L;

	public TransitionFailedException(String message) {
		super(message);
	}

	public TransitionFailedException(String s, Throwable e) {
		super(s, e);
	}
}
