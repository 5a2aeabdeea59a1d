package org.dordetix.jbb.core.generator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.dordetix.jbb.core.collections.HashMultiSet;
import org.dordetix.jbb.core.collections.MultiSet;
import org.dordetix.jbb.hq.entity.Category;
import org.dordetix.jbb.hq.entity.Product;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Generates the product catalogue. The output depends only on the count and the seed, so every
 * unit that generates with the default count and seed gets the same products and barcodes.
 */
public class ProductGenerator {

    /**
     * Barcodes have at most 13 digits.
     */
    private static final long BARCODE_BOUND = 10_000_000_000_000L;
    /**
     * Weights and volumes are drawn from 1 to these bounds.
     */
    private static final int MAX_WEIGHT = 10000;
    private static final int MAX_VOLUME = 10000;

    private final JbbProperties props = JbbProperties.getInstance();

    public List<Product> generate() {
        return generate(props.getProductCount(), props.getRandomSeed());
    }

    /**
     * The barcodes are those of generateBarcodes(count, seed) and the categories are picked from
     * generateCategories with the configured number of categories and the same seed.
     */
    public List<Product> generate(int count, long seed) {
        Random random = new Random(seed);
        // The barcodes are drawn first from this Random, so generateBarcodes(count, seed) returns
        // the same list.
        List<Long> barcodes = generateBarcodes(random, count);
        // The categories use a separate Random with the same seed. They match generateCategories
        // and do not shift the product draws.
        List<Category> categories = generateCategories(props.getNumberOfCategories(), seed);
        // The cap lets the loop below end when there are fewer categories than wanted. With no
        // categories it is 0 and nothing is drawn.
        int categoriesPerProduct = Math.min(props.getCategoriesPerProduct(), categories.size());
        int minName = props.getMinProductNameChars();
        int maxName = props.getMaxProductNameChars();

        List<Product> products = new ArrayList<>(count);
        for (long barcode : barcodes) {
            String name = GeneratorUtil.nextString(random, minName, maxName, GeneratorUtil.LETTERS);
            // Scale 2 turns cents into units. For example, 1999 becomes 19.99.
            BigDecimal price = BigDecimal.valueOf(
                    GeneratorUtil.nextInt(random, props.getMinProductPriceInCents(), props.getMaxProductPriceInCents()), 2);
            int weight = GeneratorUtil.nextInt(random, 1, MAX_WEIGHT);
            int volume = GeneratorUtil.nextInt(random, 1, MAX_VOLUME);
            // The description uses the product name's length bounds.
            String description = GeneratorUtil.nextString(random, minName, maxName, GeneratorUtil.LETTERS);
            Set<Category> productCategories = new HashSet<>();
            // Repeated picks are redrawn, so the number of draws varies, and that shifts the
            // values of later products.
            while (productCategories.size() < categoriesPerProduct) {
                productCategories.add(categories.get(random.nextInt(categories.size())));
            }
            products.add(new Product(barcode, name, price, weight, volume, description, productCategories));
        }
        return products;
    }

    public List<Long> generateBarcodes() {
        return generateBarcodes(props.getProductCount(), props.getRandomSeed());
    }

    public List<Long> generateBarcodes(int count, long seed) {
        return generateBarcodes(new Random(seed), count);
    }

    private static List<Long> generateBarcodes(Random random, int count) {
        Set<Long> barcodes = new LinkedHashSet<>();
        // Duplicate barcodes are redrawn. The LinkedHashSet keeps the draw order, so the list is
        // reproducible.
        while (barcodes.size() < count) {
            // floorMod stays in 0 to BARCODE_BOUND - 1 even for negative longs. For example, -1
            // gives 9_999_999_999_999.
            barcodes.add(Math.floorMod(random.nextLong(), BARCODE_BOUND));
        }
        return new ArrayList<>(barcodes);
    }

    /**
     * Categories get the ids 0 to count - 1 and random names.
     */
    public List<Category> generateCategories(int count, long seed) {
        Random random = new Random(seed);
        List<Category> categories = new ArrayList<>(count);
        for (int id = 0; id < count; id++) {
            categories.add(new Category(id, GeneratorUtil.nextString(random, props.getMinProductNameChars(),
                    props.getMaxProductNameChars(), GeneratorUtil.LETTERS)));
        }
        return categories;
    }

    /**
     * Gives every barcode an initial hotness from 1 to the configured maximum, drawn with the
     * configured seed in the order of the barcodes.
     */
    public MultiSet<Long> generateHotness(Collection<Long> barcodes) {
        // A fresh Random per call, so the same barcodes in the same order always get the same
        // hotness.
        Random random = new Random(props.getRandomSeed());
        MultiSet<Long> hotness = new HashMultiSet<>();
        for (Long barcode : barcodes) {
            hotness.add(barcode, GeneratorUtil.nextInt(random, 1, props.getHotnessInitMax()));
        }
        return hotness;
    }
}
