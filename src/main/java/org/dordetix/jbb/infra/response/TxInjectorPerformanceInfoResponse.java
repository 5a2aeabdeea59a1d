/*
 * Wraps one TxInjectorPerformanceData and holds no other state; getData returns the reference
 * passed to the constructor, and toString uses the data's own text.
 */
package org.dordetix.jbb.infra.response;

import org.dordetix.jbb.core.comm.AbstractResponse;
import org.dordetix.jbb.infra.TxInjectorPerformanceData;

/**
 * Carries the performance data a transaction injector collected.
 */
public class TxInjectorPerformanceInfoResponse extends AbstractResponse {
    private static final long serialVersionUID = 1693154180297931426L;

    private final TxInjectorPerformanceData data;

    public TxInjectorPerformanceInfoResponse(TxInjectorPerformanceData data) {
        this.data = data;
    }

    public TxInjectorPerformanceData getData() {
        return data;
    }

    @Override
    public String toString() {
        return "TxInjector performance info: " + data;
    }
}
