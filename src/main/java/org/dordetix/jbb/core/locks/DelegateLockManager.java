/*
 * Hands out one ReentrantLock per key, stored through an Entry that EntryFactory builds from the
 * key, the lock, the chosen reference type and a shared queue. A lookup first tries the map; on a
 * miss or a cleared reference it drains stale entries and races a new lock in with putIfAbsent, so
 * concurrent callers for one key end up with whichever lock won.
 */
package org.dordetix.jbb.core.locks;

import java.lang.ref.ReferenceQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.dordetix.jbb.core.probe.Probe;

/**
 * Thread safe.
 *
 * @param <K> lock key type
 */
public class DelegateLockManager<K> implements LockManager<K> {
    private final ConcurrentMap<K, Entry< K, Lock >> locks = new ConcurrentHashMap<K, Entry<K, Lock>>();
    private final ReferenceQueue<Lock> queue = new ReferenceQueue<Lock>();
    private EntryFactory<K, Lock> entryFactory;

    public DelegateLockManager(LockRefType type){
        entryFactory = new EntryFactory<>(type);
    }


    @Override
    public Lock getLock(K key){
        Entry< K, Lock > entry = locks.get(key);
        if ( entry != null ){
			Lock adapter = entry.get();
			if ( adapter != null ) { // else there is an ongoing GC for the ref
				return adapter;
			}
		}

        Lock adapter = null;
        while(true){
			drain();
            Lock newAdapter = new ReentrantLock();
            Entry<K, Lock> newEntry = entryFactory.newEntry(key, newAdapter, queue);
            Entry<K, Lock> extEntry = locks.putIfAbsent( key, newEntry );
            // If another thread's entry won, its lock is returned; if that entry's value already
            // reads null, the loop drains and tries again.
            adapter = ( extEntry != null ) ? extEntry.get() : newAdapter;
			if (adapter != null) {
				return adapter;
            }
        }
    }

    private void drain(){
        Entry< K, Lock> stale;
        // Removes the map entry for each reference that has been enqueued, so a later putIfAbsent
        // for that key can install a fresh lock.
        while( ( stale = (Entry<K, Lock>) queue.poll() ) != null ){
			locks.remove( stale.getKey() );
		}
    }
    


    /**
     * Plain locks carry no profiling data, so instrument and sample do nothing.
     */
    @Override
    public void instrument(Probe probe) {

    }
	
	@Override
	public void sample(){
	}	
}
