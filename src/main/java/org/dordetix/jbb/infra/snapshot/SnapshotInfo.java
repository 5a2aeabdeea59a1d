/*
 * Immutable label and byte size of a snapshot; equals and hashCode both use exactly these two
 * fields, so instances can serve as set or map keys.
 */
package org.dordetix.jbb.infra.snapshot;

import java.io.Serializable;
import java.util.Objects;

/**
 * Label and size in bytes of one taken snapshot.
 */
public class SnapshotInfo implements Serializable {
    private static final long serialVersionUID = -6409372622458862135L;

    private final String label;
    private final long size;

    public SnapshotInfo(String label, long size) {
        this.label = label;
        this.size = size;
    }

    public String getLabel() {
        return label;
    }

    public long getSize() {
        return size;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SnapshotInfo)) {
            return false;
        }
        SnapshotInfo that = (SnapshotInfo) o;
        // Objects.equals lets two null labels match, so SnapshotInfo(null, 0) equals another
        // SnapshotInfo(null, 0).
        return size == that.size && Objects.equals(label, that.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, size);
    }

    @Override
    public String toString() {
        // Label "base" with size 1024 prints as "base (1024 bytes)".
        return label + " (" + size + " bytes)";
    }
}
