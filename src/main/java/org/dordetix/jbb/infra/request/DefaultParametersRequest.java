/*
 * Field-less request for default parameters; its serialVersionUID is package-private, not private.
 */
package org.dordetix.jbb.infra.request;

public class DefaultParametersRequest extends InfraRequest {

    static final long serialVersionUID = 1694730217277342413L;

    @Override
    public String toString() {
        return "DefaultParametersRequest";
    }
}
