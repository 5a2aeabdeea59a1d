package org.dordetix.jbb.core.comm.requests;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractRequest;

/**
 * Asks the master interconnect where the client of the given name lives;
 * answered by a {@link org.dordetix.jbb.core.comm.response.LookupResponse}.
 */
@XmlRootElement
public class LookupRequest extends AbstractRequest {
    /**
     * Kept stable so that Java serialization transports can read what another party wrote.
     */
    private static final long serialVersionUID = 4461937436418838260L;

    @XmlAttribute
    private final String name;

    /**
     * Used only by JAXB. After unmarshalling, the name is null if the attribute was absent.
     */
    private LookupRequest() {
        // JAXB
        this(null);
    }

    public LookupRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
