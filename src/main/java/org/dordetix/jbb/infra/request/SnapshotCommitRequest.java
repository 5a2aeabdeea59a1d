package org.dordetix.jbb.infra.request;

/**
 * Used to transition the snapshot from prepare to committed state.
 */
public class SnapshotCommitRequest extends InfraRequest {

    private static final long serialVersionUID = -4930567164305322833L;

    @Override
    public String toString() {
        return "Snapshot commit";
    }
}
