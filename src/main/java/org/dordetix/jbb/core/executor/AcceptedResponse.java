package org.dordetix.jbb.core.executor;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;

/**
 * Tells that an executor has taken a request for execution without waiting for its outcome.
 */
@XmlRootElement
public class AcceptedResponse extends AbstractResponse {

    /**
     * Kept stable for the Java serialization transports.
     */
    private static final long serialVersionUID = -6148923309437261455L;

    @Override
    public String toString() {
        // Holds no fields, so every instance prints the same text.
        return "<accepted response>";
    }
}
