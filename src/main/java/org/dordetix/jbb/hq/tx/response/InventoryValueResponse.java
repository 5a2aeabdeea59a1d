package org.dordetix.jbb.hq.tx.response;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.response.OkResponse;

/**
 * Response carrying the value of the stock of a supermarket; it is a success.
 */
@XmlRootElement
public class InventoryValueResponse extends OkResponse {
    private static final long serialVersionUID = 16066955434671215L;

    @XmlElement
    private final BigDecimal totalValue;

    /**
     * This constructor provided for JAXB
     */
    private InventoryValueResponse() {
        // Only JAXB uses this. totalValue starts null and is filled from the XML afterwards.
        this(null);
    }

    public InventoryValueResponse(final BigDecimal totalValue) {
        this.totalValue = totalValue;
    }

    public BigDecimal getTotalValue() {
        return totalValue;
    }

    @Override
    public String toString() {
        // BigDecimal.toString can use exponent notation, e.g. 1E+3 for unscaled value 1 and scale
        // -3.
        return "Inventory value " + totalValue;
    }
}
