/*
 * Keeps snapshots as serialized byte arrays in two heap maps with a two-stage lifecycle. snapshot
 * serializes an object through a byte transport and stores it as pending under a label; commit or
 * commitAll copies pending entries into the valid map, and only valid entries can be read back and
 * converted up. Committed entries stay in the pending map, so a later commitAll copies them again.
 * purge and purgeAll drop entries from both maps.
 */
package org.dordetix.jbb.infra.snapshot;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

import org.dordetix.jbb.core.comm.transport.Data;
import org.dordetix.jbb.core.comm.transport.Transport;
import org.dordetix.jbb.core.comm.transport.TransportFactory;
import org.dordetix.jbb.core.comm.transport.TransportType;

public class InMemorySnapshotManager implements SnapshotManager {

    private final Logger logger = Logger.getLogger("org.dordetix.jbb.snapshots");
    /**
     * Snapshots taken but not yet committed, keyed by label; a new snapshot with the same label
     * replaces the earlier one.
     */
    private final ConcurrentMap<String, Snapshot> pendingSnapshots = new ConcurrentHashMap<String, Snapshot>();
    /**
     * Committed snapshots, the only ones read can return.
     */
    private final ConcurrentMap<String, Snapshot> validSnapshots = new ConcurrentHashMap<String, Snapshot>();
    private final Transport<Snapshottable, Data> marshaller;

    public InMemorySnapshotManager(TransportType marshaller) {
        TransportFactory.getInstance();
		// The byte transport is resolved once here, and every snapshot and read call uses it.
		this.marshaller = TransportFactory.getByteTransport(marshaller);
    }

    @Override
    public SnapshotInfo snapshot(String label, Snapshottable obj) {
        // preSnapshot runs before conversion so the object is consistent when serialized, and
        // postSnapshot runs after; if convertDown throws, postSnapshot is skipped and nothing is
        // stored.
        obj.preSnapshot();
        Data serialized = marshaller.convertDown(obj);
        
        obj.postSnapshot();

        // Each Snapshot gets a fresh random UUID, so log lines tell apart retakes of the same
        // label.
        Snapshot snapshot = new Snapshot(serialized.getArray());
        logger.info("add " + label + " " + snapshot);
        pendingSnapshots.put(label, snapshot);
        // The reported size is the serialized byte count, e.g. 2048 for a snapshot logged as 2 Kb.
        return new SnapshotInfo(label, serialized.getArray().length);
    }

    @Override
    public void commit(String label) {
        // An unknown label is ignored without error; a committed entry also remains in the pending
        // map.
        Snapshot snapshot = pendingSnapshots.get(label);
        if (snapshot != null) {
            validSnapshots.put(label, snapshot);
            logger.info("commit " + label + " " + snapshot);
        }
    }

    @Override
    public void commitAll() {
        // Sums the byte sizes of all pending entries for the log line; integer division by 1024
        // truncates, so 1500 bytes total reports as 1 Kb.
        long totalSize = 0;
        int count = 0;
        for (Map.Entry<String, Snapshot> entry: pendingSnapshots.entrySet()) {
            validSnapshots.put(entry.getKey(), entry.getValue());
            totalSize += entry.getValue().data.length;
            count++;
            logger.info("commit " + entry.getKey()  + " " + entry.getValue());
        }
        logger.info(count + " snapshots committed, " + totalSize/1024 + " Kb total");
    }

    @Override
    public void purge(String label) {
        logger.info("purge " +label);
        validSnapshots.remove(label);
        pendingSnapshots.remove(label);
    }

    @Override
    public void purgeAll() {
        // Keys are logged before both maps are cleared; a label present in both maps is logged
        // twice.
        for (String key: pendingSnapshots.keySet()) {
            logger.info("purge " + key);
        }
        for (String key: validSnapshots.keySet()) {
            logger.info("purge " + key);
        }
        pendingSnapshots.clear();
        validSnapshots.clear();
        logger.info("purged snapshots");
    }

    @Override
    public Snapshottable read(String label) {
        // Pending snapshots are not visible here, so an uncommitted or purged label returns null.
        Snapshot snapshot = validSnapshots.get(label);
        if (snapshot == null) {
            return null;
        }
        logger.info("reading " + label + " " + snapshot);
        // Each read converts the stored bytes up again and calls postRecover on the result before
        // returning it.
        Snapshottable obj = marshaller.convertUp(Data.wrap(snapshot.data));
        obj.postRecover();
        return obj;
    }

    /**
     * Holder pairing the serialized bytes with a random id; toString reports size in whole Kb, so
     * anything under 1024 bytes shows 0 Kb.
     */
    static public class Snapshot {
        public final UUID id;
        public final byte[] data;

        public Snapshot(byte[] data) {
            this.data = data;
            this.id = UUID.randomUUID();
        }

        @Override
        public String toString() {
            return id + ", " + data.length/1024 + " Kb";
        }
    }
}
