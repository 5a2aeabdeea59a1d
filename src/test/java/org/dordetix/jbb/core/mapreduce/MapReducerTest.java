/*
 * Runs MapReducer.map with lambdas. In the first test even inputs throw an IOException, and all
 * four inputs must still run before the exception for 2 surfaces. The second sets parallelism to 1
 * and calls map again inside the mapping function to sum squares per list.
 */
package org.dordetix.jbb.core.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Every input is mapped, the first failure in input order is thrown after all inputs ran, and a
 * map nested in a map completes even on a single worker.
 */
public class MapReducerTest {

    @Test
    public void failureOfAnInputIsThrownAfterAllInputsRan() throws Exception {
        MapReducer reducer = new MapReducer();
        final AtomicInteger ran = new AtomicInteger();
        try {
            reducer.map(Arrays.asList(1, 2, 3, 4), input -> {
                ran.incrementAndGet();
                if (input % 2 == 0) {
                    throw new IOException("bad " + input);
                }
                return input;
            });
            fail();
        } catch (IOException e) {
            // 4 also fails; the expected exception is the one for 2, first in input order.
            assertEquals("bad 2", e.getMessage());
        }
        assertEquals(4, ran.get());
    }

    @Test(timeout = 10_000)
    public void nestedMapCompletesOnOneWorker() throws Exception {
        final MapReducer reducer = new MapReducer();
        // With one worker the nested map must complete while the outer call occupies it; the 10 s
        // timeout turns a hang into a failure.
        reducer.setParallelism(1);
        Map<List<Integer>, Integer> sums = reducer.map(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4, 5)), list -> {
            int sum = 0;
            for (int square : reducer.map(list, x -> x * x).values()) {
                sum += square;
            }
            return sum;
        });
        // Results are keyed by input list: 1+4 = 5 and 9+16+25 = 50.
        assertEquals(Integer.valueOf(5), sums.get(Arrays.asList(1, 2)));
        assertEquals(Integer.valueOf(50), sums.get(Arrays.asList(3, 4, 5)));
    }
}
