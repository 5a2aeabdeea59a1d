/*
 * Probe that records nothing: every counting and sampling call is ignored, it never asks to go
 * insane, and get reports an empty map.
 */
package org.dordetix.jbb.core.probe;

import java.util.Collections;
import java.util.Map;

import org.dordetix.jbb.core.ResetMode;

public class EmptyProbe implements Probe {
    @Override
    public void inc(String statName) {
    }

    @Override
    public void add(String statName, long inc) {
    }

    @Override
    public void countType(String label, Object t) {
    }
    @Override
    public void countType(String label, Object t, long inc) {
    }

    @Override
    public void sample(String statName, Object sample) {
    }

    @Override
    public boolean shouldGoInsane() {
        return false;
    }

    @Override
    public Probe getChild(final String label) {
        // A fresh no-op child keeps a whole tree of probes silent, so callers can nest labels
        // without null checks.
        return new EmptyProbe();
    }

    @Override
    public void reset(ResetMode resetMode) {
    }

    @Override
    public Map<String,Object> get() {
        return Collections.emptyMap();
    }
}
