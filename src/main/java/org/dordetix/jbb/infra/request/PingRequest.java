/*
 * Field-less ping request; its type and text are its whole content.
 */
package org.dordetix.jbb.infra.request;

public class PingRequest extends InfraRequest {

    private static final long serialVersionUID = 1509971120109452157L;

    @Override
    public String toString() {
        return "Ping";
    }
}
