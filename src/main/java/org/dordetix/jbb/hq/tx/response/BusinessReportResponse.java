/*
 * Holds one report for return to a caller; unlike the request classes, it builds no transaction.
 */
package org.dordetix.jbb.hq.tx.response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractResponse;
import org.dordetix.jbb.hq.entity.HQBusinessReport;

/**
 * Response carrying the business report of a company.
 */
@XmlRootElement
public class BusinessReportResponse extends AbstractResponse {
    /**
     * Fixed so Java serialization can read back earlier instances.
     */
    private static final long serialVersionUID = 4179631780212309078L;

    @XmlElement
    private final HQBusinessReport report;

    /**
     * This constructor provided for JAXB
     */
    private BusinessReportResponse() {
        // JAXB sets the report from its element after this runs; without the element it stays
        // null.
        this(null);
    }

    public BusinessReportResponse(final HQBusinessReport report) {
        this.report = report;
    }

    public HQBusinessReport getReport() {
        return report;
    }

    @Override
    public String toString() {
        // A null report prints as "null".
        return "Business report: " + report;
    }
}
