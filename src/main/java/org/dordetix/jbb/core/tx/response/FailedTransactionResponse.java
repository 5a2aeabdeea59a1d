package org.dordetix.jbb.core.tx.response;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A business transaction failed while it ran; callers count it as a critical failure.
 */
@XmlRootElement
public class FailedTransactionResponse extends DescribedFailedResponse {

	private static final long serialVersionUID = -1820441936287620531L;

	/**
	 * For JAXB only.
	 */
	@SuppressWarnings("unused")
	private FailedTransactionResponse() {
		this(null, null);
	}

	public FailedTransactionResponse(String message) {
		this(message, null);
	}

	public FailedTransactionResponse(Throwable cause) {
		// The message is the cause's toString, or the text "null" for a null cause.
		this(String.valueOf(cause), cause);
	}

	public FailedTransactionResponse(String message, Throwable cause) {
		super(message, cause);
	}
}
