package org.dordetix.jbb.hq.tx.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.response.PartialOkResponse;

/**
 * Partial success: the HQ has too few receipts to mine yet.
 */
@XmlRootElement
public class NoDataForDataMiningResponse extends PartialOkResponse {
    private static final long serialVersionUID = -2446861044802301015L;

    @Override
    public String toString() {
        // There are no fields, so the implicit default constructor is all JAXB needs.
        return "No data for data mining";
    }
}
