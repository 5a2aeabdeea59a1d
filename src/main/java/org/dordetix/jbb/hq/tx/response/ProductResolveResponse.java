/*
 * Carries one Product as an XML root element; the public constructor keeps the product by
 * reference and the private no-argument one starts it as null for JAXB.
 */
package org.dordetix.jbb.hq.tx.response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;
import org.dordetix.jbb.hq.entity.Product;

/**
 * Response carrying a product.
 */
@XmlRootElement
public class ProductResolveResponse extends AbstractResponse {
    private static final long serialVersionUID = -1184426175722618730L;

    @XmlElement
    private final Product product;

    /**
     * This constructor provided for JAXB
     */
    private ProductResolveResponse() {
        this(null);
    }

    public ProductResolveResponse(final Product product) {
        this.product = product;
    }

    /**
     * Returns the stored product itself, not a copy.
     */
    public Product getProduct() {
        return product;
    }

    @Override
    public String toString() {
        // Concatenation uses the product's own toString, so a null product prints as "Product:
        // null".
        return "Product: " + product;
    }
}
