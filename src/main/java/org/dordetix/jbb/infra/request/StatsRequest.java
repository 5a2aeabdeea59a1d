/*
 * Field-less statistics request, identified only by its type and text.
 */
package org.dordetix.jbb.infra.request;

public class StatsRequest extends InfraRequest {

    private static final long serialVersionUID = 1949998269786536409L;

    @Override
    public String toString() {
        return "Statistics request";
    }
}
