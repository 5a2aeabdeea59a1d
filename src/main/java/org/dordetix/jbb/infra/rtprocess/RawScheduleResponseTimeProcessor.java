/*
 * Response-time processor that applies no transformation: it returns the scheduled distributions
 * held in the given RTData as they are.
 */
package org.dordetix.jbb.infra.rtprocess;

import org.dordetix.jbb.infra.IterationStatus;
import org.dordetix.jbb.infra.RTDistributionCollection;

public class RawScheduleResponseTimeProcessor implements ResponseTimeProcessor {
    @Override
    public RTDistributionCollection process(IterationStatus.RTData data) {
        return data.getScheduled();
    }
}
