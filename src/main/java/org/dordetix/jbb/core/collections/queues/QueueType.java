package org.dordetix.jbb.core.collections.queues;

/**
 * List of supported queues.
 *
 */
public enum QueueType {	
	/** ArrayBlockingQueue */
	ABQ,
	/** ArrayBlockingQueue, striped */
	ABQ_STRIPED,
	/** LinkedBlockingQueue */
	LBQ,
	/** LinkedBlockingQueue, striped */
	LBQ_STRIPED,
	/** ConcurrentLinkedQueue */
	CLQ,
	/** ConcurrentLinkedQueue, striped */
	CLQ_STRIPED,
	/** DelayQueue */
	DELAYQ,
	/** DelayQueue, striped */
	DELAYQ_STRIPED	
}
