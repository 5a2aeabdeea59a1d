/*
 * Strategy that derives the response-time distributions to report from one iteration's RTData.
 */
package org.dordetix.jbb.infra.rtprocess;

import org.dordetix.jbb.infra.IterationStatus;
import org.dordetix.jbb.infra.RTDistributionCollection;

public interface ResponseTimeProcessor {
    RTDistributionCollection process(IterationStatus.RTData data);
}
