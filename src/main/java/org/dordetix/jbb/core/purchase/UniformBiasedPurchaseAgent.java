/*
 * Draws barcodes uniformly from the inherited list, except that every frequencyOfBias-th draw
 * comes from a hot list built once in the constructor from the configured percentage and seed.
 */
package org.dordetix.jbb.core.purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.dordetix.jbb.util.JbbProperties;
import org.dordetix.jbb.util.random.SpecRandom;
import org.dordetix.jbb.util.random.UniformRandom;

/**
 * UniformBiasedPurchaseAgent picks products uniformly, but every
 * frequencyOfBias-th pick comes from a fixed set of hot products.
 * 
 */
public class UniformBiasedPurchaseAgent extends PurchaseAgentArrayBased {
	private final int frequencyOfBias;
	private int invocationCounter;
	private final List<Long> hotProducts;
	private final SpecRandom hotRandom;

	public UniformBiasedPurchaseAgent() {
		random = new UniformRandom(0, barcodes.size() - 1);
		invocationCounter = 0;
		frequencyOfBias = JbbProperties.getInstance()
				.getUniformBiasFrequency();
		hotProducts = new ArrayList<>();
		// Must run before hotRandom is built, since that generator's range is taken from the hot
		// list size.
		populateHotProducts();
		hotRandom = new UniformRandom(0, hotProducts.size() - 1);
	}

	@Override
	protected long getNextBarcode() {
		// With a frequency of 5, calls 5, 10 and 15 pick hot products; the frequency must be
		// non-zero or the modulo throws.
		if (++invocationCounter % frequencyOfBias == 0) {
			return hotProducts.get((int) hotRandom.nextLong());
		}
		return super.getNextBarcode();
	}

	private void populateHotProducts() {
		float percentOfProductsToBias = JbbProperties.getInstance()
				.getPercentageOfProductsToUniformBias();
		float percent = percentOfProductsToBias/100;
		int totalProducts = barcodes.size();
		// Example: 10 percent of 1000 barcodes gives 100 hot picks, drawn with replacement so
		// duplicates can occur; the local seeded generator leaves the inherited random untouched.
		int numberOfProductsToBias = (int)( totalProducts * percent);
		SpecRandom random = new UniformRandom(new Random(
				JbbProperties.getInstance().getRandomSeed()), 0,
				barcodes.size() - 1);
		for (int i = 0; i < numberOfProductsToBias; i++) {
			hotProducts.add(barcodes.get((int) random.nextLong()));
		}
	}
}
