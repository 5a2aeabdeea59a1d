/*
 * Response message that hands a JbbProperties set back to the requester, holding the reference it
 * was given; toString prints only the type name, never the properties.
 */
package org.dordetix.jbb.infra.response;

import org.dordetix.jbb.core.comm.AbstractResponse;
import org.dordetix.jbb.util.JbbProperties;

public class AgentPropertiesResponse extends AbstractResponse {

	static final long serialVersionUID = 7049337161412414948L;

    private final JbbProperties parameters;

    public AgentPropertiesResponse(JbbProperties parameters) {
        this.parameters = parameters;
    }

    public JbbProperties getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return "AgentPropertiesResponse";
    }
}
