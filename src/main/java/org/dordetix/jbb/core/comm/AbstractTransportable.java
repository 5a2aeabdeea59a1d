package org.dordetix.jbb.core.comm;

import javax.xml.bind.annotation.XmlTransient;

import org.dordetix.jbb.core.comm.transport.TransportType;
import org.dordetix.jbb.core.generator.DeepEquals;

/**
 * Common base of the payloads: value equality over the non-transient fields,
 * followed through the objects they hold, so a payload equals its copy after
 * any transport round trip; and no transport preference.
 */
@XmlTransient
abstract class AbstractTransportable implements Transportable {
    private static final long serialVersionUID = 2876451097536802211L;

    @Override
    public TransportType getTransportHint() {
        // Null means no preference, so the interconnect's selection policy picks the transport.
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return DeepEquals.deepEquals(this, obj);
    }

    @Override
    public int hashCode() {
        // Must follow the same fields as equals, or equal payloads could hash apart.
        return DeepEquals.deepHashCode(this);
    }
}
