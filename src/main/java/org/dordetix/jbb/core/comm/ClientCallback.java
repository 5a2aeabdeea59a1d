package org.dordetix.jbb.core.comm;

/**
 * Callback for the client side. 
 *
 */
public interface ClientCallback {
	/**
	 * Handles a request, produces a response.
	 * @param request request
	 * @return response
	 */
	Response handle(Request request);
	
	/**
	 * Handles a message.
	 * @param msg message
	 */
	void handle(Message msg);
}
