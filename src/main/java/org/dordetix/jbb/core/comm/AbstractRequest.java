package org.dordetix.jbb.core.comm;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Base class of all requests. A request requires a response unless a
 * subclass says otherwise.
 */
public abstract class AbstractRequest extends AbstractIncoming implements Request {
    private static final long serialVersionUID = 5387153470866391040L;

    @Override
    public boolean isRequiresResponse() {
        // Senders expect an answer to every request unless a subclass returns false.
        return true;
    }

    /**
     * Lets JAXB bind fields typed by the {@link Request} interface.
     */
    public static class JAXBAdapter extends XmlAdapter<AbstractRequest, Request> {
        @Override
        public Request unmarshal(AbstractRequest v) {
            return v;
        }

        @Override
        public AbstractRequest marshal(Request v) {
            // A Request not derived from AbstractRequest fails here with ClassCastException.
            return (AbstractRequest) v;
        }
    }
}
