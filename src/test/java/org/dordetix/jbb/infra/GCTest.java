package org.dordetix.jbb.infra;

import static org.junit.Assert.assertNull;

import java.lang.ref.WeakReference;

import org.junit.Test;

/**
 * Forcing a collection between phases frees what nothing holds any more.
 */
public class GCTest {

    @Test
    public void unreachableObjectsAreCollected() {
        // 16 << 20 is 16,777,216 bytes. Only the weak reference holds the array, so it is already
        // unreachable.
        WeakReference<byte[]> garbage = new WeakReference<>(new byte[16 << 20]);
        GC.forceGC();
        assertNull(garbage.get());
    }
}
