/*
 * Field-less snapshot request; its type and text are its whole content.
 */
package org.dordetix.jbb.infra.request;

public class SnapshotRequest extends InfraRequest {


    private static final long serialVersionUID = 459131369468760380L;

    @Override
    public String toString() {
        return "Snapshot!";
    }
}
