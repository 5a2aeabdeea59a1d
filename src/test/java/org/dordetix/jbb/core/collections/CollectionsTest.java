/*
 * Exercises the counting rules of the collection classes. These are removal of single values and
 * of value lists from a multimap, counts that drop to zero in a multiset, and compare-and-set of
 * counts. Also covered are the key window CollectionUtils cuts from a sorted map, and the
 * identity, serialization equality and configured counter type of ConcurrentCounterMap.
 */
package org.dordetix.jbb.core.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import org.dordetix.jbb.core.counters.CounterType;
import org.dordetix.jbb.core.counters.ThreadLocalCounter;
import org.dordetix.jbb.util.JbbProperties;
import org.junit.Test;

/**
 * The counting rules of the multimaps and multisets, the neighbourhood window and the counter map.
 */
public class CollectionsTest {

    @Test
    public void multiMapRemovesOneOccurrenceAndDropsEmptyKeys() {
        MultiMap<String, Integer> map = new HashMultiMap<>();
        map.putAll("k", Arrays.asList(1, 1, 2));
        // The cast to Object picks the single-value remove rather than the collection overload,
        // and only one of the two 1s goes.
        assertTrue(map.remove("k", (Object) 1));
        assertEquals(Arrays.asList(1, 2), new ArrayList<>(map.get("k")));
        // size counts values, not keys: two values remain under k.
        assertEquals(2, map.size());
        assertFalse(map.remove("k", (Object) 3));
        // Removing the remaining values as a list empties k. The key then leaves keySet, while get
        // still returns an empty collection rather than null.
        map.remove("k", Arrays.asList(1, 2));
        assertTrue(map.isEmpty());
        assertFalse(map.keySet().contains("k"));
        assertTrue(map.get("k").isEmpty());
    }

    @Test
    public void multiSetDropsElementsAtZeroAndSetsCountsConditionally() {
        MultiSet<String> set = new ConcurrentHashMultiSet<>();
        set.add("a", 2);
        // Removing 3 from a count of 2 stops at zero and drops the element instead of going
        // negative.
        set.remove("a", 3);
        assertFalse(set.contains("a"));
        assertEquals(0, set.size());

        // The three-argument setCount applies only when the current count equals the expected one.
        // 0 to 5 succeeds; 0 to 7 and 4 to 1 fail, leaving 5; then 5 to 0 succeeds and removes the
        // element.
        assertTrue(set.setCount("a", 0, 5));
        assertFalse(set.setCount("a", 0, 7));
        assertFalse(set.setCount("a", 4, 1));
        assertEquals(5, set.count("a"));
        assertTrue(set.setCount("a", 5, 0));
        assertFalse(set.contains("a"));
        // The two-argument form sets unconditionally and returns the previous count: first 0, then
        // 3.
        assertEquals(0, set.setCount("b", 3));
        assertEquals(3, set.setCount("b", 0));
        assertTrue(set.isEmpty());
    }

    @Test
    public void windowTakesWidthKeysOnEachSideOfAKeyPresentOrNot() {
        TreeMap<Integer, String> map = new TreeMap<>();
        for (int k = 2; k <= 10; k += 2) {
            map.put(k, "v" + k);
        }
        // Key 5 is absent, so the window is one key on each side, 4 and 6. Key 6 is present and
        // kept with its neighbours 4 and 8. With width 2 around key 2 nothing lies below, leaving
        // 2, 4 and 6.
        assertEquals(Arrays.asList(4, 6), Arrays.asList(CollectionUtils.getWindow(map, 5, 1).keySet().toArray()));
        assertEquals(Arrays.asList(4, 6, 8), Arrays.asList(CollectionUtils.getWindow(map, 6, 1).keySet().toArray()));
        assertEquals(Arrays.asList(2, 4, 6), Arrays.asList(CollectionUtils.getWindow(map, 2, 2).keySet().toArray()));
    }

    @Test
    public void counterMapCreatesOneCounterPerKeyAndComparesByCountAfterSerialization() throws Exception {
        ConcurrentCounterMap<String> counters = new ConcurrentCounterMap<>();
        counters.getOrCreate("a").inc(3);
        // Repeated getOrCreate calls for one key return the very same counter.
        assertSame(counters.getOrCreate("a"), counters.getOrCreate("a"));
        assertEquals(3, counters.getOrCreate("a").get());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(counters);
        }
        // After a Java serialization round trip the copy is a distinct object but equal by counter
        // values. It diverges once the original's counter moves from 3 to 4.
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertNotSame(counters, copy);
        assertEquals(counters, copy);
        counters.getOrCreate("a").inc(1);
        assertFalse(counters.equals(copy));
    }

    @Test
    public void counterMapMakesCountersOfTheConfiguredType() {
        try {
            for (CounterType type : CounterType.values()) {
                // Each map is created after the property is set on the shared instance, and its
                // counters are expected to be of that type.
                JbbProperties.getInstance().setPropValue("specjbb.counter.type", type.name());
                ConcurrentCounterMap<String> counters = new ConcurrentCounterMap<>();
                counters.getOrCreate("a").inc(2);
                assertEquals(2, counters.getOrCreate("a").getAndReset());
                String kind = counters.getOrCreate("a").getClass().getSimpleName();
                // Expected class per type: ATOMIC gives AtomicCounter, THREAD_LOCAL gives
                // ThreadLocalCounter, any other type gives AdderCounter. The type name serves as
                // the failure message.
                assertEquals(type.name(), type == CounterType.ATOMIC ? "AtomicCounter"
                        : type == CounterType.THREAD_LOCAL ? ThreadLocalCounter.class.getSimpleName() : "AdderCounter", kind);
            }
        } finally {
            // Restores THREAD_HASHED on the singleton so later tests do not inherit the loop's
            // last type.
            JbbProperties.getInstance().setPropValue("specjbb.counter.type", CounterType.THREAD_HASHED.name());
        }
    }
}
