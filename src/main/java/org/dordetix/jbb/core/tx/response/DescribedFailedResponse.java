package org.dordetix.jbb.core.tx.response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * A failure that carries a message and, optionally, the stack trace of its cause. The cause is
 * kept as text, so the response compares equal after it has crossed any transport.
 */
@XmlAccessorType(XmlAccessType.FIELD)
abstract class DescribedFailedResponse extends FailedResponse {

	private static final long serialVersionUID = 2290834410718235866L;

	@XmlElement
	private final String message;

	@XmlElement
	private final String cause;

	DescribedFailedResponse(String message, Throwable cause) {
		this.message = message;
		// The stack trace becomes text here; a null cause stays null and the Throwable is not
		// kept.
		this.cause = cause == null ? null : ExceptionUtils.getStackTrace(cause);
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// Begins with the concrete subclass name, for example "FailedTransactionResponse: "
		// followed by the message.
		return getClass().getSimpleName() + ": " + message + (cause == null ? "" : ", caused by " + cause);
	}
}
