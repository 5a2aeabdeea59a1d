/*
 * Does for read-write locks what ProfileLockManager does for plain locks: wraps each key's
 * ReentrantReadWriteLock in a ProfileRWLockAdapter, stores it through an EntryFactory entry and
 * drops entries whose reference is enqueued. The probe field starts as the default probe;
 * instrument() swaps it and rebinds live adapters, getRWLock instruments adapters it creates or
 * finds during insertion, and sample() polls each live adapter.
 */
package org.dordetix.jbb.core.locks;

import java.lang.ref.ReferenceQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.core.probe.ProbeFactory;

public class ProfileRWLockManager<K> implements RWLockManager<K> {
    private final ConcurrentMap<K, Entry<K, ProfileRWLockAdapter>> locks;
    private final ReferenceQueue<ProfileRWLockAdapter> queue;
    /**
     * Volatile so getRWLock in other threads sees a probe replaced by instrument().
     */
    private volatile Probe probe;
    // whether profiling information should be aggregated over a single lock
    // or several ones
    private final boolean distinctLockProfile;
    private EntryFactory<K, ProfileRWLockAdapter> entryFactory;


    public ProfileRWLockManager(LockRefType type, boolean distinctLockProfile){
        this.distinctLockProfile = distinctLockProfile;
        this.locks = new ConcurrentHashMap<K, Entry<K, ProfileRWLockAdapter>>();
        this.queue = new ReferenceQueue<ProfileRWLockAdapter>();
        this.probe = ProbeFactory.getDefaultProbe();
        entryFactory = new EntryFactory<>(type);

    }

    @Override
    public ReadWriteLock getRWLock(K key) {
        Entry< K, ProfileRWLockAdapter> entry = locks.get(key);
        if ( entry != null ){
            ProfileRWLockAdapter adapter = entry.get();
            if ( adapter != null ) { // else there is an ongoing GC for the ref
                return adapter;
            }
        }
        ProfileRWLockAdapter adapter = null;
        while(true){
            drain();
            // A false distinctLockProfile gives every adapter the shared name summary, so all keys
            // feed one profile; true names each probe by key.toString(), e.g. key "acct-7" gives
            // acct-7.
            String probeName = this.distinctLockProfile ? key.toString() : "summary";
            ProfileRWLockAdapter newAdapter = new ProfileRWLockAdapter( probeName, new ReentrantReadWriteLock());
            Entry<K, ProfileRWLockAdapter> newEntry = entryFactory.newEntry(key, newAdapter, queue);
            Entry<K, ProfileRWLockAdapter> extEntry = locks.putIfAbsent( key, newEntry );
            adapter = ( extEntry != null ) ? extEntry.get() : newAdapter;
            if (adapter != null){
                // Also runs when putIfAbsent returned another thread's adapter, so that adapter
                // gets instrumented again.
                adapter.instrument(probe.getChild(adapter.getPrefix()));
                return adapter;
            }
        }

    }
    
    private void drain(){
      Entry< K, ProfileRWLockAdapter> stale;
      while( ( stale = (Entry<K, ProfileRWLockAdapter>) queue.poll() ) != null ){
        locks.remove( stale.getKey() );
      }        
    }

    @Override
    public void instrument(Probe probe) {
        this.probe = probe;
        for(Entry< K, ProfileRWLockAdapter> entry: locks.values()){
            ProfileRWLockAdapter adapter = entry.get();
            if(adapter!=null){
                adapter.instrument(probe.getChild(adapter.getPrefix()));
            }
        }
    }
	
	@Override
	public void sample(){
        // Only adapters still reachable through their entry are sampled; entries whose value reads
        // null are passed over.
        for(Entry< K, ProfileRWLockAdapter> entry: locks.values()){
            ProfileRWLockAdapter adapter = entry.get();
            if(adapter!=null){
                adapter.sample();
            }
        }		
	}
}
