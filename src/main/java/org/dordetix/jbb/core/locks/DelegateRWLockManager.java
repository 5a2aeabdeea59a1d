/*
 * Keeps one ReentrantReadWriteLock per key in a concurrent map, each wrapped in an Entry that
 * EntryFactory creates for the chosen reference type and the shared queue. getRWLock returns the
 * stored lock when its entry still holds one; otherwise it drains stale entries and offers a new
 * lock with putIfAbsent, retrying until it has a lock that is still held, so racing callers share
 * one lock per key.
 */
package org.dordetix.jbb.core.locks;

import java.lang.ref.ReferenceQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.dordetix.jbb.core.probe.Probe;

/**
 * Thread safe.
 *
 * @param <K> lock key type
 */
public class DelegateRWLockManager<K> implements RWLockManager<K> {

    private final ConcurrentMap<K, Entry< K, ReadWriteLock >> locks = new ConcurrentHashMap<K, Entry<K, ReadWriteLock>>();
    private final ReferenceQueue<ReadWriteLock> queue = new ReferenceQueue<ReadWriteLock>();
    private EntryFactory<K, ReadWriteLock> entryFactory;

    public DelegateRWLockManager(LockRefType type){
        entryFactory = new EntryFactory<>(type);
    }

    
    @Override
    public ReadWriteLock getRWLock(K key) {
        Entry< K, ReadWriteLock > entry = locks.get(key);
        if ( entry != null ){
            ReadWriteLock adapter = entry.get();
            if ( adapter != null ) { // else there is an ongoing GC for the ref
                return adapter;
            }
        }

        ReadWriteLock adapter = null;
        while(true){
            drain();
            ReadWriteLock newAdapter = new ReentrantReadWriteLock();
            Entry<K, ReadWriteLock> newEntry = entryFactory.newEntry(key, newAdapter, queue);
            Entry<K, ReadWriteLock> extEntry = locks.putIfAbsent( key, newEntry );
            // A losing thread takes the winner's lock; a winner whose reference has already been
            // cleared yields null, which repeats the drain-and-insert loop.
            adapter = ( extEntry != null ) ? extEntry.get() : newAdapter;
            if (adapter != null) {
                return adapter;
            }
        }
    }
    
    private void drain(){
        Entry< K, ReadWriteLock> stale;
        // Each polled reference identifies a collected lock, and its key is removed so the map
        // does not keep dead entries.
        while( ( stale = (Entry<K, ReadWriteLock>) queue.poll() ) != null ){
			locks.remove( stale.getKey() );
		}
    }

    /**
     * This manager records nothing, so both Measurable methods are empty.
     */
    @Override
    public void instrument(Probe probe) {

    }
	
	@Override
	public void sample(){
	}		

}
