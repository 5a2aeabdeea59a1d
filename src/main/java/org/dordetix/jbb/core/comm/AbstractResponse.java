package org.dordetix.jbb.core.comm;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Base class of all responses.
 */
public abstract class AbstractResponse extends AbstractTransportable implements Response {
    private static final long serialVersionUID = 7716353104937480262L;

    /**
     * Lets JAXB bind fields typed by the {@link Response} interface.
     */
    public static class JAXBAdapter extends XmlAdapter<AbstractResponse, Response> {
        @Override
        public Response unmarshal(AbstractResponse v) {
            // Identity both ways; the adapter only lets JAXB bind the abstract class in place of
            // the interface.
            return v;
        }

        @Override
        public AbstractResponse marshal(Response v) {
            // A Response not derived from AbstractResponse fails here with ClassCastException.
            return (AbstractResponse) v;
        }
    }
}
