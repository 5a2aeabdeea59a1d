package org.dordetix.jbb.hq.tx.response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;

/**
 * Response carrying the customer review score of a product.
 */
@XmlRootElement
public class ProductReviewScoreResponse extends AbstractResponse {
    private static final long serialVersionUID = 2019106019194515585L;

    @XmlElement
    private final int score;

    /**
     * This constructor provided for JAXB
     */
    private ProductReviewScoreResponse() {
        // Only JAXB uses this. An int cannot be null, so score is 0 until the unmarshaller sets it
        // from the XML.
        this(0);
    }

    public ProductReviewScoreResponse(final int score) {
        this.score = score;
    }

    @Override
    public String toString() {
        return "Review score " + score;
    }
}
