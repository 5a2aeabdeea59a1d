/*
 * Checks ProductGenerator's four outputs (products, barcodes, categories and barcode hotness) for
 * determinism per seed, expected size and deep uniqueness, reusing the AbstractGeneratorTest
 * helpers. Each test builds fresh generator instances instead of sharing one.
 */
package org.dordetix.jbb.core.generator;

import java.util.Collection;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;
import org.dordetix.jbb.core.collections.MultiSet;
import org.dordetix.jbb.hq.entity.Category;
import org.dordetix.jbb.hq.entity.Product;

@ComplianceTest
public class TestProductGenerator extends AbstractGeneratorTest {
    private static final int SEED_1 = 12341234;
    private static final int SEED_2 = 87383849;
    /**
     * Both counts are 100000, and testCategoriessSize compares the category list size with
     * PRODUCT_COUNT, which matches only while the two values are equal.
     */
    private static final int PRODUCT_COUNT = 100000;
    private static final int CATEGORY_COUNT = 100000;

    @Test
    public void testProductsStable() {
        // The same seed twice must give deeply equal results and the other seed a different
        // result; barcodes, categories and hotness repeat this pattern below.
        List<Product> list1 = new ProductGenerator().generate(PRODUCT_COUNT, SEED_1);
        List<Product> list2 = new ProductGenerator().generate(PRODUCT_COUNT, SEED_1);
        List<Product> list3 = new ProductGenerator().generate(PRODUCT_COUNT, SEED_2);

        Assert.assertTrue("Results are not equal", DeepEquals.deepEquals(list1, list2));
        Assert.assertFalse("Results are equal", DeepEquals.deepEquals(list1, list3));
        Assert.assertFalse("Results are equal", DeepEquals.deepEquals(list2, list3));
    }

    @Test
    public void testBarcodesStable() {
        Collection<Long> list1 = new ProductGenerator().generateBarcodes(PRODUCT_COUNT, SEED_1);
        Collection<Long> list2 = new ProductGenerator().generateBarcodes(PRODUCT_COUNT, SEED_1);
        Collection<Long> list3 = new ProductGenerator().generateBarcodes(PRODUCT_COUNT, SEED_2);

        Assert.assertTrue("Results are not equal", DeepEquals.deepEquals(list1, list2));
        Assert.assertFalse("Results are equal", DeepEquals.deepEquals(list1, list3));
        Assert.assertFalse("Results are equal", DeepEquals.deepEquals(list2, list3));
    }

    @Test
    public void testCategoriesStable() {
        // Categories are generated on their own here from CATEGORY_COUNT and the same two seeds,
        // not derived from a product list.
        List<Category> list1 = new ProductGenerator().generateCategories(CATEGORY_COUNT, SEED_1);
        List<Category> list2 = new ProductGenerator().generateCategories(CATEGORY_COUNT, SEED_1);
        List<Category> list3 = new ProductGenerator().generateCategories(CATEGORY_COUNT, SEED_2);

        Assert.assertTrue("Results are not equal", DeepEquals.deepEquals(list1, list2));
        Assert.assertFalse("Results are equal", DeepEquals.deepEquals(list1, list3));
        Assert.assertFalse("Results are equal", DeepEquals.deepEquals(list2, list3));
    }

    @Test
    public void testHotnessStable() {
        // Hotness is computed from a barcode collection, so this holds only if both
        // generateBarcodes and generateHotness give equal output for equal input.
        MultiSet<Long> set1 = new ProductGenerator().generateHotness(new ProductGenerator().generateBarcodes(PRODUCT_COUNT, SEED_1));
        MultiSet<Long> set2 = new ProductGenerator().generateHotness(new ProductGenerator().generateBarcodes(PRODUCT_COUNT, SEED_1));
        MultiSet<Long> set3 = new ProductGenerator().generateHotness(new ProductGenerator().generateBarcodes(PRODUCT_COUNT, SEED_2));

        Assert.assertTrue("Results are not equal", DeepEquals.deepEquals(set1, set2));
        Assert.assertFalse("Results are equal", DeepEquals.deepEquals(set1, set3));
        Assert.assertFalse("Results are equal", DeepEquals.deepEquals(set2, set3));
    }

    @Test
    public void testProductsSize() {
        Assert.assertEquals(PRODUCT_COUNT, new ProductGenerator().generate(PRODUCT_COUNT, SEED_1).size());
    }

    @Test
    public void testBarcodesSize() {
        Assert.assertEquals(PRODUCT_COUNT, new ProductGenerator().generateBarcodes(PRODUCT_COUNT, SEED_1).size());
    }

    @Test
    public void testCategoriessSize() {
        Assert.assertEquals(PRODUCT_COUNT, new ProductGenerator().generateCategories(CATEGORY_COUNT, SEED_1).size());
    }

    @Test
    public void testHotnessSize() {
        // Counts entrySet() of the returned multiset and expects as many entries as barcodes were
        // requested.
        Assert.assertEquals(PRODUCT_COUNT,
                new ProductGenerator().generateHotness(new ProductGenerator().generateBarcodes(PRODUCT_COUNT, SEED_1)).entrySet().size());
    }

    @Test
    public void testProductsUnique() {
        // No two generated products may be deeply equal; barcodes and categories get the same
        // check below.
        testUniqueness(new ProductGenerator().generate(PRODUCT_COUNT, SEED_1));
    }

    @Test
    public void testBarcodesUnique() {
        testUniqueness(new ProductGenerator().generateBarcodes(PRODUCT_COUNT, SEED_1));
    }

    @Test
    public void testCategoriesUnique() {
        testUniqueness(new ProductGenerator().generateCategories(CATEGORY_COUNT, SEED_1));
    }

}
