package org.dordetix.jbb.util;

/**
 * Indicates an exception related to jbb.property with wrong format, values and so on.
 */
public class PropertyFormatException extends IllegalArgumentException{
	private static final long serialVersionUID = -4913242273867584664L;

	/**
	 * Extends IllegalArgumentException, so it is unchecked and needs no throws clause.
	 */
	public PropertyFormatException(String s) {
		super(s);
	}
	
	public PropertyFormatException(String s, Throwable e) {
		super(s, e);
	}
}
