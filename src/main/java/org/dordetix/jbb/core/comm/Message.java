package org.dordetix.jbb.core.comm;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * See {@link Incoming}. This is asynchronous one.
 *
 */
@XmlJavaTypeAdapter(AbstractMessage.JAXBAdapter.class)
public interface Message extends Incoming {

}
