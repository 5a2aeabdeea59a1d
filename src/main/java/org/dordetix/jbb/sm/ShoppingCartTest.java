/*
 * Adds 10000 random barcode and quantity pairs to a ShoppingCart. After each add it checks the
 * per-barcode quantity and the cart size, and checks that iterating the items sums to the same
 * per-barcode totals kept in a local array.
 */
package org.dordetix.jbb.sm;

import java.util.Random;

import junit.framework.Assert;

import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;
import org.dordetix.jbb.util.JbbProperties;

@ComplianceTest
public class ShoppingCartTest {
  private static final int ATTEMPTS = 10000;
  private static final int NUMBER_OF_BARCODES = 20;

  @Test
  public void testSC() {
    long[] qtys = new long[NUMBER_OF_BARCODES];
    // Seeding from the configured random seed makes the sequence of adds repeatable between runs.
    Random random = new Random(JbbProperties.getInstance().getRandomSeed());
    ShoppingCart sc = new ShoppingCart(0L);

    for (int i = 0; i < ATTEMPTS; i++) {
      long barcode = random.nextInt(NUMBER_OF_BARCODES);
      // nextInt(5) yields 0 to 4, so zero-quantity adds occur.
      int qty = random.nextInt(5);
      qtys[(int) barcode] += qty;
      sc.add(barcode, qty, null, null);
      // Size must grow by one on every add, including repeat barcodes and zero quantities; three
      // adds of barcode 7 give size 3.
      Assert.assertEquals(i + 1, sc.size());
      Assert.assertEquals(qtys[(int) barcode], sc.getQuantity(barcode));

      long[] testQty = new long[NUMBER_OF_BARCODES];
      for (ShoppingCartItem item : sc) {
        testQty[(int) item.getBarcode()] += item.getQuantity();
      }

      for (int j = 0; j < NUMBER_OF_BARCODES; j++) {
        Assert.assertEquals(qtys[j], testQty[j]);
      }

    }

    System.err.println("SC size:" + sc.size());
    for (int j = 0; j < NUMBER_OF_BARCODES; j++) {
      System.err.println("Bacode [" + j + "]:" + sc.getQuantity(j));
    }
  }
}
