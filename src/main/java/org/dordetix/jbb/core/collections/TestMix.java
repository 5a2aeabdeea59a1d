/*
 * Tests of weighted random selection in ListMix and in the fixed mix from CollectionUtils. The
 * sampling tests draw a million items and check that each element's share of draws is within 0.01
 * of its weight over the total weight. Other tests reach ListMix's private get(int) through
 * reflection: mixToMapViaRange calls it for every index below getMixWeight() and rebuilds an
 * element-to-weight map. Comparing that map with the expected one checks how add and set change
 * the stored weights.
 */
package org.dordetix.jbb.core.collections;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;

@ComplianceTest
public class TestMix {

    /**
     * Holds ListMix's private get(int) once the static block has made it accessible; every test
     * reaches it through the getRange helper.
     */
    private static Method getRange = null;

    static {
        // A missing method is rethrown here, which fails class initialization, so no test in this
        // class can run.
        try {
            // reach in and get access to a private method from the outside
            getRange = ListMix.class.getDeclaredMethod("get", int.class);
            // setAccessible runs inside doPrivileged so that, under a security manager, the
            // permission check uses this class's own privileges.
            AccessController.doPrivileged(new PrivilegedAction<Void>() {
                @Override
                public Void run() {
                    TestMix.getRange.setAccessible(true);
                    return null;
                }
            });
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void test0() {
        ListMix<String> mix = new ListMix<String>(new Random());
        Assert.assertTrue(mix.isEmpty());
    }

    @Test
    public void test1() {
        ListMix<String> mix = new ListMix<String>(new Random());
        mix.add("I1", 1);
        Assert.assertTrue(mix.next().equalsIgnoreCase("I1"));
    }

    @Test
    public void test3() {
        ListMix<Integer> mix = new ListMix<Integer>(new Random());
        mix.add(1, 1);
        mix.add(2, 2);
        mix.add(3, 3);
        // With weights 1, 2 and 3 the total is 6, so the expected shares are 1/6, 1/3 and 1/2;
        // with a million draws the random spread is far below the 0.01 tolerance.
        int SAMPLES = 1000000;
        // Indexed by the drawn value, so slot 0 stays unused and any value outside 1..3 would
        // throw ArrayIndexOutOfBoundsException.
        int[] count = new int[4];
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));
        // ensure that they are sort of close
        Assert.assertTrue(Math.abs((1.0 * count[1] / SAMPLES) - (1.0 / 6)) < 0.01);
        Assert.assertTrue(Math.abs((1.0 * count[2] / SAMPLES) - (1.0 / 3)) < 0.01);
        Assert.assertTrue(Math.abs((1.0 * count[3] / SAMPLES) - (1.0 / 2)) < 0.01);
    }

    @Test
    public void testFixedMix3() {
        // Same distribution check, but on a mix built from parallel element and weight arrays.
        Mix<Integer> mix = CollectionUtils.getFixedMix(new Integer[]{1, 2, 3}, new int[]{1, 2, 3});
        int SAMPLES = 1000000;
        int[] count = new int[4];
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));
        // ensure that they are sort of close
        Assert.assertTrue(Math.abs((1.0 * count[1] / SAMPLES) - (1.0 / 6)) < 0.01);
        Assert.assertTrue(Math.abs((1.0 * count[2] / SAMPLES) - (1.0 / 3)) < 0.01);
        Assert.assertTrue(Math.abs((1.0 * count[3] / SAMPLES) - (1.0 / 2)) < 0.01);
    }
    @Test
    public void test4() {
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        map.put(1, 1);
        map.put(2, 2);
        map.put(3, 3);
        ListMix<Integer> mix = makeMix(map);
        int SAMPLES = 1000000;
        int[] count = new int[4];
        for (int c = 0; c < SAMPLES; c++) {
            Integer s = mix.next();
            count[s]++;
        }
        System.err.println(Arrays.toString(count));
        // ensure that they are sort of close
        Assert.assertTrue(Math.abs((1.0 * count[1] / SAMPLES) - (1.0 / 6)) < 0.01);
        Assert.assertTrue(Math.abs((1.0 * count[2] / SAMPLES) - (1.0 / 3)) < 0.01);
        Assert.assertTrue(Math.abs((1.0 * count[3] / SAMPLES) - (1.0 / 2)) < 0.01);
        // Beyond sampling, the index walk must give back exactly the weights put in: 1, 2 and 3
        // indices for the three elements.
        Map<Integer, Integer> map2 = mixToMapViaRange(mix);
        Assert.assertEquals(map, map2);
    }

    @Test
    public void test5() {
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        map.put(1, 1);
        map.put(2, 2);
        map.put(3, 3);
        ListMix<Integer> mix = makeMix(map);

        // Indices -1, the total weight and one past it all lie outside 0..weight-1; getRange turns
        // both a null result and a thrown exception into null, so either behaviour passes.
        Integer x = getRange(mix, -1);
        Assert.assertNull(x);

        x = getRange(mix, mix.getMixWeight());
        Assert.assertNull(x);

        x = getRange(mix, mix.getMixWeight() + 1);
        Assert.assertNull(x);
    }

    @Test
    public void testAdd() {
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < 100; i++) {
            // Weights run from 2000 down to 1703, so all are positive and the 100 keys give a
            // total weight of 185150.
            map.put("key" + i, 2000 - i * 3);
        }
        ListMix<String> mix = makeMix(map);
        Assert.assertEquals(map, mixToMapViaRange(mix));

        // HashMap iteration order decides which three keys are picked; the test holds for any
        // three because every weight lies in 1703..2000.
        Iterator<String> it = map.keySet().iterator();
        String key1 = it.next();
        String key2 = it.next();
        String key3 = it.next();
        Map<String, Integer> map2 = new HashMap<String, Integer>(map);

        // demonstrate add semantics
        mix.add(key1, 201);
        map2.put(key1, new Integer(map2.get(key1) + 201));
        // Subtracting 202 leaves at least 1501, so this key stays in the mix with a smaller
        // weight.
        mix.add(key2, -202);
        map2.put(key2, new Integer(map2.get(key2) - 202));
        // this last one should remove the element
        mix.add(key3, -20000);
        map2.remove(key3);
        String key4 = "newKey";
        // Adding a key not yet present creates it with the given weight.
        mix.add(key4, 42);
        map2.put(key4, new Integer(42));
        Assert.assertEquals(map2, mixToMapViaRange(mix));
    }

    @Test
    public void testSet() {
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < 100; i++) {
            map.put("key" + i, 2000 - i * 3);
        }
        ListMix<String> mix = makeMix(map);
        Assert.assertEquals(map, mixToMapViaRange(mix));

        Iterator<String> it = map.keySet().iterator();
        String key1 = it.next();
        String key2 = it.next();
        String key3 = it.next();
        Map<String, Integer> map2 = new HashMap<String, Integer>(map);

        // demonstrate set semantics
        mix.set(key1, 201);
        map2.put(key1, new Integer(201));
        // Setting zero removes the key, as does the negative value on the next call; map2 mirrors
        // this by removing both keys.
        mix.set(key2, 0);
        map2.remove(key2);
        mix.set(key3, -20000);
        map2.remove(key3);
        String key4 = "newKey";
        mix.set(key4, 42);
        map2.put(key4, new Integer(42));
        Assert.assertEquals(map2, mixToMapViaRange(mix));
    }

    /**
     * Uses the no-argument constructor and calls add once per entry, so each element starts at its
     * map weight.
     */
    static <T> ListMix<T> makeMix(Map<T, Integer> map) {
        ListMix<T> mix = new ListMix<T>();
        for (Map.Entry<T, Integer> e : map.entrySet()) {
            mix.add(e.getKey(), e.getValue());
        }
        return mix;
    }

    // fail simply by returning null
    @SuppressWarnings("unchecked")
    static <T> T getRange(ListMix<T> mix, int range) {
        // Both exception branches fall through to return null, so callers cannot tell a thrown
        // exception from a null element.
        try {
            return (T) getRange.invoke(mix, new Integer(range));
        } catch (IllegalAccessException e) {
            // ignore
        } catch (InvocationTargetException e) {
            // ignore (an out-of-range index is expected here)
        }
        return null;
    }

    static <T> Map<T, Integer> mixToMapViaRange(ListMix<T> mix) {
        Map<T, Integer> map = new HashMap<T, Integer>();
        // Calls get for each index 0..getMixWeight()-1 and counts how often each element comes
        // back; with weights {1:1, 2:2, 3:3} the six indices should yield counts 1, 2 and 3.
        for (int i = 0; i < mix.getMixWeight(); i++) {
            T t = getRange(mix, i);
            // A null from getRange is counted too, under a null key, which makes the later map
            // comparison fail.
            if (map.containsKey(t)) {
                map.put(t, new Integer(map.get(t) + 1));
            } else {
                map.put(t, new Integer(1));
            }
        }
        return map;
    }
}
