/*
 * Field-less attach request whose text appends the name from Conventions.getTimeServerName, looked
 * up each time toString runs.
 */
package org.dordetix.jbb.infra.request;

import org.dordetix.jbb.core.Conventions;

public class TimeServerAttachRequest extends InfraRequest {

    private static final long serialVersionUID = -7269330839395734864L;

    @Override
    public String toString() {
        return "Attach me " + Conventions.getTimeServerName();
    }
}
