/*
 * Holds a company name and a list of per-supermarket reports as a JAXB root element, with each
 * list item written as an smReport element. Equality and hash code compare both fields
 * reflectively, and list equality is order-sensitive, so the same reports in a different order
 * make the two objects unequal.
 */
package org.dordetix.jbb.hq.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Business report of a company: one report per supermarket.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class HQBusinessReport implements Serializable {

    private static final long serialVersionUID = -4046592406958532617L;

    private String companyName;

    @XmlElement(name = "smReport")
    private List<SMBusinessReport> smReports;

    /**
     * Private, so JAXB reaches it by reflection; it starts with an empty list so a document
     * without smReport elements yields an empty list rather than null.
     */
    private HQBusinessReport() {
        // JAXB
        smReports = new ArrayList<>();
    }

    public HQBusinessReport(String companyName, List<SMBusinessReport> smReports) {
        this.companyName = companyName;
        // Copies the caller's list, so later changes to it leave the report untouched; a null list
        // throws NullPointerException here.
        this.smReports = new ArrayList<>(smReports);
    }

    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return "HQBusinessReport{company=" + companyName + ", smReports=" + smReports + "}";
    }
}
