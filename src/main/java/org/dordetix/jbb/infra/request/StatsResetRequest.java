/*
 * Request to reset statistics, carrying the ResetMode chosen at construction; toString prints that
 * mode, and a null mode prints as "null".
 */
package org.dordetix.jbb.infra.request;

import org.dordetix.jbb.core.ResetMode;

public class StatsResetRequest extends InfraRequest {


    private static final long serialVersionUID = -7450928837461877787L;
    private final ResetMode mode;

    public StatsResetRequest(ResetMode mode) {
        this.mode = mode;
    }

    public ResetMode getMode() {
        return mode;
    }

    @Override
    public String toString() {
        return "Reset statistics, mode = " + mode;
    }
}
