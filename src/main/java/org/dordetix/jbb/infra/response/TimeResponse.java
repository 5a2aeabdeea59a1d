/*
 * Response carrying a single long time value; its unit and origin are set by whoever constructs
 * it.
 */
package org.dordetix.jbb.infra.response;

import org.dordetix.jbb.core.comm.AbstractResponse;

public class TimeResponse extends AbstractResponse {

    private static final long serialVersionUID = 1349475651959901019L;

    private final long time;

    public TimeResponse(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
