package org.dordetix.jbb.core.comm;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Requests (or synchronous messages).
 *
 */
@XmlJavaTypeAdapter(AbstractRequest.JAXBAdapter.class)
public interface Request extends Incoming {
    /**
     * Whether this request requires a response.
     * 
     * @return true if does
     */
    boolean isRequiresResponse();
}
