package org.dordetix.jbb.core.probe;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.LongAdder;

import org.dordetix.jbb.core.Conventions;
import org.dordetix.jbb.core.ResetMode;

/**
 * A thread-safe Probe that keeps what it is given. Counters ({@link #inc}, {@link #add},
 * {@link #countType}) are totals that only a {@link ResetMode#STATIC} reset clears, so readers
 * get rates from their growth; samples keep their last value and are dropped by every reset, as
 * the owners sample again before each read. A child probe is created once per label and is part
 * of this probe: {@link #get()} reports its statistics as "label.stat", and resets reach it.
 */
class RecordingProbe implements Probe {

    private final ConcurrentMap<String, LongAdder> counters = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Object> samples = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, RecordingProbe> children = new ConcurrentHashMap<>();

    @Override
    public void inc(String statName) {
        add(statName, 1);
    }

    @Override
    public void add(String statName, long inc) {
        // computeIfAbsent makes one adder per name even when threads race, so no increment is
        // lost.
        counters.computeIfAbsent(statName, k -> new LongAdder()).add(inc);
    }

    /**
     * Counts under "statName.&lt;simple class name of t&gt;".
     */
    @Override
    public void countType(String statName, Object t) {
        countType(statName, t, 1);
    }

    @Override
    public void countType(String statName, Object t, long inc) {
        // Stat "tx" with t of class Foo counts under "tx", the separator, then "Foo"; t must not
        // be null.
        add(statName + Conventions.getDataSeparator() + t.getClass().getSimpleName(), inc);
    }

    @Override
    public void sample(String statName, Object sample) {
        // A later sample for the same name replaces the earlier one.
        samples.put(statName, sample);
    }

    @Override
    public boolean shouldGoInsane() {
        return false;
    }

    @Override
    public Probe getChild(String label) {
        // The same label always returns the same child, so its counters keep adding up.
        return children.computeIfAbsent(label, k -> new RecordingProbe());
    }

    @Override
    public void reset(ResetMode resetMode) {
        // Samples go on every reset, counters only on STATIC; children get the same mode.
        samples.clear();
        if (resetMode == ResetMode.STATIC) {
            counters.clear();
        }
        for (RecordingProbe child : children.values()) {
            child.reset(resetMode);
        }
    }

    @Override
    public Map<String, Object> get() {
        // A new map, so changes to it do not reach the probe; counters are read as their current
        // sums.
        Map<String, Object> result = new HashMap<>(samples);
        for (Map.Entry<String, LongAdder> counter : counters.entrySet()) {
            // If a counter and a sample share a name, the counter wins.
            result.put(counter.getKey(), counter.getValue().sum());
        }
        for (Map.Entry<String, RecordingProbe> child : children.entrySet()) {
            String prefix = child.getKey() + Conventions.getDataSeparator();
            for (Map.Entry<String, Object> stat : child.getValue().get().entrySet()) {
                // Nested children chain labels: child "a", its child "b" and stat "x" give "a",
                // separator, "b", separator, "x".
                result.put(prefix + stat.getKey(), stat.getValue());
            }
        }
        return result;
    }
}
