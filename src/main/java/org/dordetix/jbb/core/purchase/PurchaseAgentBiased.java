package org.dordetix.jbb.core.purchase;

import org.dordetix.jbb.util.random.UniformRandom;

/**
 * Uniform purchase agent where every other index is folded into the first
 * 1000 products.
 */
public class PurchaseAgentBiased extends PurchaseAgentArrayBased {
	/**
	 * Not synchronized, so one instance should not be shared across threads.
	 */
	private int count = 0;

	public PurchaseAgentBiased() {
		random = new UniformRandom(0, barcodes.size() - 1) {
			@Override
			public long nextLong() {
				long res = super.nextLong();
				// Even calls are reduced modulo 1000, so with 5000 barcodes a draw of 3456 becomes
				// 456, and every other pick lands in the first 1000 products.
				return (count++) % 2 == 0 ? res % 1000 : res;
			}
		};
	}

}
