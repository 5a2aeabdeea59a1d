/*
 * Holds a list of messages, which JAXB writes as repeated message elements.
 */
package org.dordetix.jbb.core.comm.message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractMessage;
import org.dordetix.jbb.core.comm.Message;

/**
 * Batch of messages sent together.
 */
@XmlRootElement
public class CompositeMessage extends AbstractMessage {
    private static final long serialVersionUID = 8868164431359120541L;

    @XmlElement(name = "message")
    private final List<Message> messages;

    /**
     * The no-argument constructor gives JAXB an empty list to fill.
     */
    private CompositeMessage() {
        // JAXB
        this(new ArrayList<Message>());
    }

    public CompositeMessage(List<Message> messages) {
        // The list is kept as passed, not copied, so later changes by the caller show up in the
        // message.
        this.messages = messages;
    }

    public List<Message> getMessages() {
        return messages;
    }
}
