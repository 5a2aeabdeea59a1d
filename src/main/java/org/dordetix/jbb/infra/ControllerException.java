/*
 * Checked exception for controller failures, built either from a message or around a cause.
 */
package org.dordetix.jbb.infra;

/**
 * Controller exception
 *
 */
public class ControllerException extends Exception {

	private static final long serialVersionUID = -7831125567590085993L;

	public ControllerException(String s) {
		super(s);
	}

	public ControllerException(Throwable e) {
        super(e);
    }
}
