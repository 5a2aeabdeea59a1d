/*
 * A failure response that carries the reason for a rollback as an XML element and appends it to
 * its toString output.
 */
package org.dordetix.jbb.sm.tx.response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.response.FailedResponse;

/**
 * A transaction was rolled back; the message says why.
 */
@XmlRootElement
public class RollbackResponse extends FailedResponse {
    private static final long serialVersionUID = 4207381713893958021L;

    @XmlElement
    private final String message;

    /**
     * The message starts as null; if it stays unset, toString gives "RollbackResponse: null".
     */
    @SuppressWarnings("unused")
    private RollbackResponse() {
        // JAXB
        this(null);
    }

    public RollbackResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "RollbackResponse: " + message;
    }
}
