/*
 * Hands out per-key locks wrapped in ProfileLockAdapter so lock use can be reported to a Probe.
 * Entries come from EntryFactory for the chosen reference type and are dropped from the map once
 * their reference is enqueued. Each adapter returned from the insert loop is instrumented with a
 * child probe named by its prefix; instrument() replaces the stored probe and rebinds every live
 * adapter, and sample() forwards to each live adapter.
 */
package org.dordetix.jbb.core.locks;

import java.lang.ref.ReferenceQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.core.probe.ProbeFactory;

public class ProfileLockManager<K> implements LockManager<K> {
    private final ConcurrentMap<K, Entry<K, ProfileLockAdapter>> locks;
    private final ReferenceQueue<ProfileLockAdapter> queue;
    /**
     * Volatile so a probe set by instrument() is seen by threads that later create adapters in
     * getLock.
     */
    private volatile Probe probe;
    // whether profiling information should be aggregated over a single lock
    // or several ones
    private final boolean distinctLockProfile;
    private EntryFactory<K, ProfileLockAdapter> entryFactory;


    public ProfileLockManager(LockRefType type, boolean distinctLockProfile){
        this.distinctLockProfile = distinctLockProfile;
        this.locks = new ConcurrentHashMap<K, Entry<K, ProfileLockAdapter>>();
        this.queue = new ReferenceQueue<ProfileLockAdapter>();
        this.probe = ProbeFactory.getDefaultProbe();
        entryFactory = new EntryFactory<>(type);

    }

    @Override
    public Lock getLock(K key) {
        Entry< K, ProfileLockAdapter> entry = locks.get(key);
        if ( entry != null ){
            ProfileLockAdapter adapter = entry.get();
            if ( adapter != null ) { // else there is an ongoing GC for the ref
                return adapter;
            }
        }
        ProfileLockAdapter adapter = null;
        while(true){
            drain();
            // When distinctLockProfile is false every adapter is named summary, so profiling is
            // pooled; otherwise the key's toString() names it, e.g. key 42 gives 42.
            String probeName = this.distinctLockProfile ? key.toString() : "summary";
            ProfileLockAdapter newAdapter = new ProfileLockAdapter( probeName, new ReentrantLock());
            Entry<K, ProfileLockAdapter> newEntry = entryFactory.newEntry(key, newAdapter, queue);
            Entry<K, ProfileLockAdapter> extEntry = locks.putIfAbsent( key, newEntry );
            adapter = ( extEntry != null ) ? extEntry.get() : newAdapter;
            if (adapter != null){
                // Runs on each return from the loop, including when another thread's adapter won,
                // so that adapter can be instrumented more than once; the fast path above skips
                // it.
                adapter.instrument(probe.getChild(adapter.getPrefix()));
                return adapter;
            }
        }
    }


    private void drain(){
      Entry< K, ProfileLockAdapter> stale;
      while( ( stale = (Entry<K, ProfileLockAdapter>) queue.poll() ) != null ){
        locks.remove( stale.getKey() );
      }        
    }

    @Override
    public void instrument(Probe probe) {
        this.probe = probe;
        // Adapters whose reference is cleared are skipped; new ones take this probe from the field
        // set above.
        for(Entry< K, ProfileLockAdapter> entry: locks.values()){
            ProfileLockAdapter adapter = entry.get();
            if(adapter!=null){
                adapter.instrument(probe.getChild(adapter.getPrefix()));
            }
        }

    }
	
	@Override
	public void sample(){
        for(Entry< K, ProfileLockAdapter> entry: locks.values()){
            ProfileLockAdapter adapter = entry.get();
            if(adapter!=null){
                adapter.sample();
            }
        }		
	}

}
