package org.dordetix.jbb.core.comm;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * {@link Outgoing} response to the {@link Request}.
 *
 */
@XmlJavaTypeAdapter(AbstractResponse.JAXBAdapter.class)
public interface Response extends Outgoing {

}
