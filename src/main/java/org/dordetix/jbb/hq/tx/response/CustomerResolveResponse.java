package org.dordetix.jbb.hq.tx.response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;

/**
 * Response carrying the name of the HQ a customer belongs to.
 */
@XmlRootElement
public class CustomerResolveResponse extends AbstractResponse {
    private static final long serialVersionUID = -3117787824852630617L;

    @XmlElement
    private final String hqName;

    /**
     * This constructor provided for JAXB
     */
    private CustomerResolveResponse() {
        // Only JAXB calls this. The name starts null and is read from the XML after construction,
        // so toString can print "null".
        this(null);
    }

    public CustomerResolveResponse(final String hqName) {
        this.hqName = hqName;
    }

    public String getHqName() {
        return hqName;
    }

    @Override
    public String toString() {
        return "Customer belongs to " + hqName;
    }
}
