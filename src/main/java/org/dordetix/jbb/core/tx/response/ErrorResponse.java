package org.dordetix.jbb.core.tx.response;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A failure the caller may tolerate: the request could not be served as asked, but nothing
 * went wrong inside a business transaction.
 */
@XmlRootElement
public class ErrorResponse extends DescribedFailedResponse {

    private static final long serialVersionUID = 7563325846620917431L;

    /**
     * For JAXB only.
     */
    @SuppressWarnings("unused")
    private ErrorResponse() {
        this(null, null);
    }

    public ErrorResponse(String message) {
        this(message, null);
    }

    public ErrorResponse(Throwable cause) {
        this(String.valueOf(cause), cause);
    }

    public ErrorResponse(String message, Throwable cause) {
        super(message, cause);
    }
}
