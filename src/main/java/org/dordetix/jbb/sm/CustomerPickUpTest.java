/*
 * Tests the lock and release cycle of each SM's customer selector, using every SM name from a
 * default Topology. The single-threaded test locks one customer ID at a time and releases it
 * again, making five passes over the customer count. The multi-threaded test runs 40 tasks of 1000
 * lock-hold-release cycles each, using a shared concurrent map to detect an ID handed to two
 * holders at once.
 */
package org.dordetix.jbb.sm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.junit.Test;
import org.dordetix.jbb.core.Topology;

public class CustomerPickUpTest {

  @Test
  public void pickUpTest() {
    Topology topology = new Topology();
    for (String smName : topology.getSMnames()) {
      SM sm = new SM(smName, topology.getHQNameForSM(smName));
      System.err.println("SM is " + sm.getName() + ", owning HQ is " + sm.getOwningHQname());
      int customerCount = sm.getCustomerSelector().getSize();
      for (int k = 0; k < 5; k++) {
        for (int i = 0; i < customerCount; i++) {
          long id = sm.getCustomerSelector().getAndLockNextCustomerID();
          // The assertion expects getSize to count only unlocked IDs: with 100 customers it must
          // read 99 while one ID is held.
          Assert.assertEquals(customerCount - 1, sm.getCustomerSelector().getSize());
          sm.getCustomerSelector().releaseCustomerID(id);
        }
      }

    }
  }

  @Test
  public void pickUpMultiThreadTest() {
    final int threadCount = 40;
    final int loopCount = 1000;
    Topology topology = new Topology();
    for (String smName : topology.getSMnames()) {
      final SM sm = new SM(smName, topology.getHQNameForSM(smName));
      System.err.println("SM is " + sm.getName() + ", owning HQ is " + sm.getOwningHQname());
      // Maps each currently held ID to itself; any thread that locks an ID inserts it here and
      // removes it before release.
      final ConcurrentMap<Long, Long> inUse = new ConcurrentHashMap<Long, Long>();
      ExecutorService service = Executors.newCachedThreadPool();
      List<Future<?>> futures = new ArrayList<Future<?>>();
      int customerCount = sm.getCustomerSelector().getSize();
      for (int i = 0; i < threadCount; i++) {
        Future<?> future = service.submit(new Runnable() {
          @Override
          public void run() {
            for (int i = 0; i < loopCount; i++) {
              long id = sm.getCustomerSelector().getAndLockNextCustomerID();
              // putIfAbsent returns a non-null value only if another thread already holds this ID,
              // which would mean the selector gave one ID out twice.
              Assert.assertNull(inUse.putIfAbsent(id, id));
              try {
                TimeUnit.MILLISECONDS.sleep(1);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              // The ID is removed from the map before it is released; reversing these two steps
              // would let another thread lock the same ID and find it still mapped, failing
              // spuriously.
              Assert.assertTrue(inUse.remove(id, id));
              sm.getCustomerSelector().releaseCustomerID(id);
            }
          }
        });
        futures.add(future);

      }
      try {
        for (Future<?> future : futures) {
          try {
            // An assertion failure inside a worker surfaces here wrapped in ExecutionException and
            // is rethrown so the test fails.
            future.get();
          } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
          }
        }
      } finally {
        // shutdownNow in finally stops the pool threads even when a task failed.
        service.shutdownNow();
      }
      // After every task has finished, all IDs must be unlocked again, so the size returns to its
      // starting value.
      Assert.assertEquals(customerCount, sm.getCustomerSelector().getSize());
    }
  }
}
