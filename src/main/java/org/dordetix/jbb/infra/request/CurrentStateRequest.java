/*
 * Field-less request asking for the current state; only its type and text matter.
 */
package org.dordetix.jbb.infra.request;

public class CurrentStateRequest extends InfraRequest {
    private static final long serialVersionUID = 5745076069298277376L;

    @Override
    public String toString() {
        return "Current state?";
    }
}
