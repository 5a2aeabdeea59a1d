package org.dordetix.jbb.core.comm;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Base class of all (asynchronous) messages.
 */
public abstract class AbstractMessage extends AbstractIncoming implements Message {
    private static final long serialVersionUID = -1625387906547131182L;

    /**
     * Lets JAXB bind fields typed by the {@link Message} interface.
     */
    public static class JAXBAdapter extends XmlAdapter<AbstractMessage, Message> {
        @Override
        public Message unmarshal(AbstractMessage v) {
            // Identity both ways; the adapter only lets JAXB bind the abstract class in place of
            // the interface.
            return v;
        }

        @Override
        public AbstractMessage marshal(Message v) {
            // A Message not derived from AbstractMessage fails here with ClassCastException.
            return (AbstractMessage) v;
        }
    }
}
