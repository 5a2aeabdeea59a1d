package org.dordetix.jbb.core.locks;

import java.util.concurrent.locks.ReadWriteLock;

import org.dordetix.jbb.core.Measurable;
import org.dordetix.jbb.core.probe.Probe;

/**
 * A ReadWriteLock whose read and write locks are {@link ProfileLockAdapter}s over the delegate's,
 * reporting into the children "read" and "write" of this lock's probe.
 */
public class ProfileRWLockAdapter implements ReadWriteLock, Measurable {

    private final String prefix;
    private final ProfileLockAdapter readLock;
    private final ProfileLockAdapter writeLock;

    public ProfileRWLockAdapter(String prefix, ReadWriteLock delegate) {
        this.prefix = prefix;
        // These prefixes name the child probes "read" and "write" under this lock's probe.
        this.readLock = new ProfileLockAdapter("read", delegate.readLock());
        this.writeLock = new ProfileLockAdapter("write", delegate.writeLock());
    }

    /**
     * The name of this lock's probe.
     */
    public String getPrefix() {
        return prefix;
    }

    @Override
    public ProfileLockAdapter readLock() {
        return readLock;
    }

    @Override
    public ProfileLockAdapter writeLock() {
        return writeLock;
    }

    @Override
    public void instrument(Probe probe) {
        readLock.instrument(probe.getChild(readLock.getPrefix()));
        writeLock.instrument(probe.getChild(writeLock.getPrefix()));
    }

    @Override
    public void sample() {
        // Each adapter resets its own counters, so read and write samples are independent.
        readLock.sample();
        writeLock.sample();
    }
}
