package org.dordetix.jbb.core.comm;

import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.dordetix.jbb.core.comm.transport.TransportType;

/**
 * Common base of the payloads: value equality over the non-transient fields,
 * so a payload equals its copy after any transport round trip, and no
 * transport preference.
 */
@XmlTransient
abstract class AbstractTransportable implements Transportable {
    private static final long serialVersionUID = 2876451097536802211L;

    @Override
    public TransportType getTransportHint() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
