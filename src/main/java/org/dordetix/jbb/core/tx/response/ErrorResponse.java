package org.dordetix.jbb.core.tx.response;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.Response;

/**
 * A failure the caller may tolerate: the request could not be served as asked, but nothing
 * went wrong inside a business transaction.
 */
@XmlRootElement
public class ErrorResponse extends DescribedFailedResponse {

	private static final long serialVersionUID = 7563325846620917431L;

	/**
	 * For JAXB only.
	 */
	@SuppressWarnings("unused")
	private ErrorResponse() {
		this(null, null);
	}

	public ErrorResponse(String message) {
		this(message, null);
	}

	public ErrorResponse(Throwable cause) {
		// String.valueOf turns a null cause into the text "null", so this constructor never passes
		// a null message.
		this(String.valueOf(cause), cause);
	}

	public ErrorResponse(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * One new ErrorResponse with the message and cause for each of {@code count} requests.
	 */
	public static List<Response> listOf(int count, String message, Throwable cause) {
		// A negative count makes the ArrayList constructor throw; a count of zero gives an empty
		// list.
		List<Response> responses = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Each request gets its own instance, though all of them share the one cause.
			responses.add(new ErrorResponse(message, cause));
		}
		return responses;
	}
}
