package org.dordetix.jbb.core.comm;

import java.util.List;

/**
 * A particular client.
 * 
 */
public interface ConnectionClient {
	
	/**
	 * Name of this client.
	 * 
	 * @return client name
	 */
	String getName();
	
	/**
	 * Handle requests.
	 * 
	 * @param fromLink sender's name
	 * @param requests requests
	 * @param currentTier current tier
	 * @param targetTier target tier
	 * @return responses
	 */
	List<Response> handle(String fromLink, List<Request> requests, int currentTier, int targetTier);
	
	/**
	 * Handles a message.
	 * 
	 * @param fromLink sender's name
	 * @param incomings messages
	 * @param currentTier current tier
	 * @param targetTier target tier
	 */
	void handleMessage(String fromLink, List<Message> incomings, int currentTier, int targetTier);
	
	/**
	 * Set an uplink object for this client.
	 * 
	 * @param link uplink object
	 */
	void setUplink(Uplink link);
	
	/**
	 * Returns the uplink object of this client.
	 * 
	 * @return link object
	 */
	Uplink getLink();
}
