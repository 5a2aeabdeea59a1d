package org.dordetix.jbb.infra.request;

/**
 * Used to transition the snapshot from prepare to uncommitted state.
 */
public class SnapshotPurgeRequest extends InfraRequest {

    private static final long serialVersionUID = -872976749563688295L;

    @Override
    public String toString() {
        return "Snapshot purge";
    }
}
