/*
 * Request carrying a JbbProperties set to apply; the properties object is held as passed, and
 * getParameters returns that same reference.
 */
package org.dordetix.jbb.infra.request;

import org.dordetix.jbb.util.JbbProperties;

public class ParametersSetRequest extends InfraRequest {

    private static final long serialVersionUID = 5751402774345388418L;

    private final JbbProperties parameters;

    public ParametersSetRequest(JbbProperties parameters) {
        this.parameters = parameters;
    }

    public JbbProperties getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        // Prints a fixed placeholder instead of the properties.
        return "<parameters data>";
    }
}
