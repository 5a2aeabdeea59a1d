/*
 * Validation response holding a result and a message that may be null;
 * ValidationSMInventoryResponse extends it to add data.
 */
package org.dordetix.jbb.infra.validation.response;

import org.dordetix.jbb.core.comm.AbstractResponse;
import org.dordetix.jbb.infra.validation.ValidationResult;

/**
 * Result of a validation task, with an optional message.
 */
public class ValidationResponse extends AbstractResponse {
	private static final long serialVersionUID = -1436386207046430532L;

	private final ValidationResult result;
	private final String message;

	public ValidationResponse(ValidationResult result, String message) {
		this.result = result;
		this.message = message;
	}

	public ValidationResponse(ValidationResult result) {
		// Result-only form; the message stays null.
		this(result, null);
	}

	public ValidationResult getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// With a null message the text is "Validation " plus the result; otherwise ": " and the
		// message follow.
		return "Validation " + result + (message == null ? "" : ": " + message);
	}
}
