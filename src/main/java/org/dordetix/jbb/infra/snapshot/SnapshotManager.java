/*
 * Operations for taking, committing, purging and reading back labelled snapshots of Snapshottable
 * objects.
 */
package org.dordetix.jbb.infra.snapshot;

public interface SnapshotManager {
    SnapshotInfo snapshot(String label, Snapshottable obj);

    void commit(String label);
    void commitAll();

    void purge(String label);
    void purgeAll();

    Snapshottable read(String label);
}
