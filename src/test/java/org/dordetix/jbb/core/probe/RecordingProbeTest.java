package org.dordetix.jbb.core.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Map;

import org.dordetix.jbb.core.ResetMode;
import org.junit.Test;

/**
 * Counters survive interval resets and samples do not; children report under their label and are
 * reset with their parent.
 */
public class RecordingProbeTest {

    @Test
    public void resetsClearSamplesAlwaysAndCountersOnlyWhenStatic() {
        Probe probe = ProbeFactory.getProbe(ProfileMode.INTRUSIVE);
        Probe child = probe.getChild("pool");
        assertSame(child, probe.getChild("pool"));
        probe.inc("count");
        probe.add("count", 4);
        probe.countType("tx", "a string", 2);
        probe.sample("size", 7);
        child.inc("done");
        child.sample("queue", 3);

        Map<String, Object> stats = probe.get();
        assertEquals(5L, stats.get("count"));
        assertEquals(2L, stats.get("tx.String"));
        assertEquals(7, stats.get("size"));
        assertEquals(1L, stats.get("pool.done"));
        assertEquals(3, stats.get("pool.queue"));

        probe.reset(ResetMode.DYNAMIC);
        stats = probe.get();
        assertEquals(5L, stats.get("count"));
        assertEquals(1L, stats.get("pool.done"));
        assertFalse(stats.containsKey("size"));
        assertFalse(stats.containsKey("pool.queue"));

        probe.reset(ResetMode.STATIC);
        stats = probe.get();
        assertFalse(stats.containsKey("count"));
        assertFalse(stats.containsKey("pool.done"));
    }
}
