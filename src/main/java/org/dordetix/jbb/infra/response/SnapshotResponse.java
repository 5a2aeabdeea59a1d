/*
 * Response carrying a list of SnapshotInfo records to the requester, keeping the list reference it
 * was given.
 */
package org.dordetix.jbb.infra.response;

import java.util.List;

import org.dordetix.jbb.core.comm.AbstractResponse;
import org.dordetix.jbb.infra.snapshot.SnapshotInfo;

public class SnapshotResponse extends AbstractResponse {

    private static final long serialVersionUID = 8659888243253770518L;
    private final List<SnapshotInfo> infos;

    public SnapshotResponse(List<SnapshotInfo> infos) {
        this.infos = infos;
    }

    public List<SnapshotInfo> getInfos() {
        return infos;
    }

    @Override
    public String toString() {
        // Concatenation uses the list's own toString, so each entry's toString appears; a null
        // list prints as Snapshots: null.
        return "Snapshots: " + infos;
    }
}
