/*
 * Field-less shutdown request, identified only by its type and text.
 */
package org.dordetix.jbb.infra.request;

public class ShutdownRequest extends InfraRequest {

    private static final long serialVersionUID = 5036661733224993278L;


    @Override
    public String toString() {
        return "Shutdown";
    }
}
