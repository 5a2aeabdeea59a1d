/*
 * Immutable answer that pairs a client name with its location. The name travels as an XML
 * attribute and the location as a child element, the same way as in the register request.
 */
package org.dordetix.jbb.core.comm.response;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;
import org.dordetix.jbb.core.comm.LocationInfo;

/**
 * Where the client of the given name lives.
 */
@XmlRootElement
public class LookupResponse extends AbstractResponse {
    private static final long serialVersionUID = -1006409406224850101L;

    @XmlAttribute
    private final String name;

    @XmlElement
    private final LocationInfo locationInfo;

    private LookupResponse() {
        // JAXB
        this(null, null);
    }

    /**
     * Both values are stored unchecked and may be null, just as the JAXB constructor leaves them.
     */
    public LookupResponse(String name, LocationInfo locationInfo) {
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
