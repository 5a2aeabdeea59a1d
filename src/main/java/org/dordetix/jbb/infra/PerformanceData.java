/*
 * Serializable holder of two mutable long values, a controller time and an agent time, which stay
 * zero until their setters are called.
 */
package org.dordetix.jbb.infra;

import java.io.Serializable;

public class PerformanceData implements Serializable {

    private static final long serialVersionUID = -2030168719861184566L;
    private long controllerTime;
    private long agentTime;

    public long getControllerTime() {
        return controllerTime;
    }

    public void setControllerTime(long controllerTime) {
        this.controllerTime = controllerTime;
    }

    public long getAgentTime() {
        return agentTime;
    }

    public void setAgentTime(long agentTime) {
        this.agentTime = agentTime;
    }
}
