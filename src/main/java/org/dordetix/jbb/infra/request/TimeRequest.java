/*
 * Request stamped with a send time given by its creator and read back through getTime; it has no
 * toString override.
 */
package org.dordetix.jbb.infra.request;

public class TimeRequest extends InfraRequest {

    private static final long serialVersionUID = 1056975338160603829L;

    private final long requestSentTime;

    public TimeRequest(long requestSentTime) {
        this.requestSentTime = requestSentTime;
    }

    public long getTime() {
        return requestSentTime;
    }
}
