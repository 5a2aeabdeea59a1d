/*
 * Carries the outcome and message of a properties compliance check back to the caller; it adds no
 * state of its own and prints only its class name.
 */
package org.dordetix.jbb.infra.validation.response;

import org.dordetix.jbb.infra.validation.ValidationResult;

/**
 * Validation properties response indicates the result of properties check.
 */
public class ValidationPropertiesResponse extends ValidationResponse {
	
	static final long serialVersionUID = -3542585115146389745L;

	public ValidationPropertiesResponse(ValidationResult result, String message) {
		super(result, message);
	}

	@Override
	public String toString() {
	    return ValidationPropertiesResponse.class.getSimpleName();
	}
	
}
