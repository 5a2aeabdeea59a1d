/*
 * Immutable request that carries a client name and its location to be recorded. JAXB writes the
 * name as an XML attribute and the location as a child element, and Java serialization checks the
 * fixed version below.
 */
package org.dordetix.jbb.core.comm.requests;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.core.comm.LocationInfo;

/**
 * Tells the master interconnect where the client of the given name lives.
 */
@XmlRootElement
public class RegisterRequest extends AbstractRequest {
    private static final long serialVersionUID = -2296416994435001733L;

    @XmlAttribute
    private final String name;

    @XmlElement
    private final LocationInfo locationInfo;

    /**
     * Until JAXB reads the XML, both fields of this instance stay null.
     */
    private RegisterRequest() {
        // JAXB
        this(null, null);
    }

    public RegisterRequest(String name, LocationInfo locationInfo) {
        this.name = name;
        this.locationInfo = locationInfo;
    }

    public String getName() {
        return name;
    }

    public LocationInfo getLocationInfo() {
        return locationInfo;
    }
}
