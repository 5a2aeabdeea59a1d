package org.dordetix.jbb.infra;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import org.dordetix.jbb.core.collections.Pair;
import org.dordetix.jbb.infra.txinjector.BusinessRequestName;
import org.dordetix.jbb.infra.txinjector.TxInjectorPerfromanceDataCollector;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Response times are kept for every request the injector sees: at the top of a bucket whose width
 * is no multiple of its sub buckets, and for a request type whose share of the load gets less than
 * one slot.
 */
public class ResponseTimeCollectionTest {

    @After
    public void resetProperties() {
        JbbProperties.reset();
    }

    @Test
    public void aValueAtTheTopOfAnUnevenBucketFallsIntoItsLastSubBucket() {
        // One bucket described by the pair 3 and 10. The class contract is a width that is no
        // multiple of its sub buckets.
        RTDistributionCollection timings = new RTDistributionCollection(Arrays.asList(new Pair<>(3, 10)));
        timings.add(10);
        // The second argument counts occurrences: N is 1 + 2 = 3.
        timings.add(10, 2);
        assertEquals(3, timings.getN());
        // A value of 10 at the very top is still counted and reports 9, the last sub bucket,
        // rather than being dropped.
        assertEquals(9, timings.getMax(), 0);
    }

    @Test
    public void aRequestTypeWithLessThanOneSlotStillRecordsItsResponseTimes() {
        TxInjectorPerfromanceDataCollector collector = new TxInjectorPerfromanceDataCollector();
        // A share of 0.001 gives this type less than one slot.
        collector.ensureCapacity(Collections.singletonMap(BusinessRequestName.INSTORE_PURCHASE, 0.001), 10, 60);
        collector.addRT(BusinessRequestName.INSTORE_PURCHASE, 0, 1000, 2000);
        collector.addRT(BusinessRequestName.INSTORE_PURCHASE, 0, 1000, 3000);
        TxInjectorPerformanceData data = new TxInjectorPerformanceData();
        collector.getRT(data);
        // Both responses are kept even though the type has no whole slot.
        assertEquals(2, data.getSubmittedTimings(BusinessRequestName.INSTORE_PURCHASE).getN());
    }
}
