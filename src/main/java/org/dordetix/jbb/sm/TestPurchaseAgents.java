/*
 * Runs each purchase agent for 100000 purchases and prints histograms of counts gathered in
 * BucketCounter maps. Product and quantity counters are first seeded with every generated barcode
 * at zero. Each purchased item then increments its barcode's selection count, its quantity total
 * and a purchase-size counter. Nothing is asserted, so only an exception fails these tests.
 */
package org.dordetix.jbb.sm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;
import org.dordetix.jbb.core.generator.ProductGenerator;
import org.dordetix.jbb.core.purchase.CustomerSpecificPurchaseAgent;
import org.dordetix.jbb.core.purchase.ParetoBiasedPurchaseAgent;
import org.dordetix.jbb.core.purchase.PurchaseAgent;
import org.dordetix.jbb.core.purchase.PurchaseItem;
import org.dordetix.jbb.core.purchase.SinBiasedPurchaseAgent;
import org.dordetix.jbb.core.purchase.UniformBiasedPurchaseAgent;

/**
 * Runs the purchase agents and prints histograms of purchase sizes,
 * product selection and product quantities.
 */
@ComplianceTest
public class TestPurchaseAgents {

  private static final int NUM_PURCHASES = 100000;

  @Test
  public void testUniform() {
    test(new UniformBiasedPurchaseAgent());
  }

  @Test
  public void testSin() {
    test(new SinBiasedPurchaseAgent());
  }

  @Test
  public void testPareto() {
    test(new ParetoBiasedPurchaseAgent());
  }

  @Test
  public void testCustomerSpecific() {
    PurchaseAgent pa = new CustomerSpecificPurchaseAgent();
    System.err.print(pa);
    test(pa);
  }

  private void test(PurchaseAgent agent) {
    BucketCounter<Integer> purchaseSizes = new BucketCounter<Integer>();
    BucketCounter<Long> products = new BucketCounter<Long>();
    BucketCounter<Long> productQuantities = new BucketCounter<Long>();

    // Registering every barcode with zero keeps never-purchased products in the histograms as zero
    // counts.
    for (Long barcode : new ProductGenerator().generateBarcodes()) {
      products.inc(barcode, 0);
      productQuantities.inc(barcode, 0);
    }

    for (int c = 0; c < NUM_PURCHASES; ++c) {
      for (PurchaseItem item : agent.getNextProducts(null)) {
        products.inc(item.getBarcode());
        productQuantities.inc(item.getBarcode(), item.getQuantity());
        // Every item increments the single key 1, so this counter holds the total number of items
        // across all purchases.
        purchaseSizes.inc(1);
      }
    }

    System.err.println("Purchase sizes:\n " + purchaseSizes.histogram(30));
    System.err.println("Product selection:\n " + products.histogram(10) + "\n " + products.histogram(50));
    System.err.println("Product-quantity selection:\n " + productQuantities.histogram(10) + "\n "
        + productQuantities.histogram(50));
  }

  /**
   * Maps keys to mutable long counters, creating a counter on first use.
   */
  public static class BucketCounter<K> {
    public Map<K, Counter> map = new HashMap<K, Counter>();

    public void inc(K key) {
      inc(key, 1);
    }

    /**
     * An increment of 0 still creates the entry, which is how keys get registered without being
     * counted.
     */
    public void inc(K key, int inc) {
      Counter counter = map.get(key);
      if (counter == null) {
        counter = new Counter();
        map.put(key, counter);
      }
      counter.counter += inc;
    }

    public List<Long> values() {
      List<Long> result = new ArrayList<Long>();
      for (Counter counter : map.values()) {
        result.add(counter.counter);
      }
      return result;
    }

    /**
     * Sorts all counts ascending and sums consecutive runs of stride counts into one result each.
     * With 100 counts and 10 buckets, stride is 10 and there are 10 sums; with 105 counts, the 5
     * largest counts left after the last full run are dropped. Fewer counts than buckets gives
     * stride 0 and an empty result.
     */
    public Collection<Long> histogram(int buckets) {
      List<Long> longCollection = values();
      Collections.sort(longCollection);

      int stride = longCollection.size() / buckets;

      List<Long> result = new ArrayList<Long>();
      Long accum = 0L;
      int counter = 0;
      for (Long value : longCollection) {
        accum += value;
        if (++counter == stride) {
          counter = 0;
          result.add(accum);
          accum = 0L;
        }
      }
      return result;
    }

    public static class Counter {
      public long counter;
    }
  }

}
