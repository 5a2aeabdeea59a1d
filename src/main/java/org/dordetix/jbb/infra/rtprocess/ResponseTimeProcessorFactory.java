/*
 * Maps a ResponseTimeProcessType to a new processor instance on every call; the no-argument form
 * takes the type from the global JbbProperties.
 */
package org.dordetix.jbb.infra.rtprocess;

import org.dordetix.jbb.util.JbbProperties;

public class ResponseTimeProcessorFactory {
    
    public static ResponseTimeProcessor getProcessor() {
        return getProcessor(JbbProperties.getInstance().getResponseTimeProcessor());
    }

    public static ResponseTimeProcessor getProcessor(ResponseTimeProcessType type) {
        switch (type) {
        case SCHEDULED_RT_RAW:
            return new RawScheduleResponseTimeProcessor();
        case SUBMITTED_RT_RAW:
            return new RawSubmitResponseTimeProcessor();
        // Reached only if the enum gains a constant without a case here; a null type fails
        // earlier, at the switch, with NullPointerException.
        default:
            throw new IllegalStateException("No such processor: " + type);
        }
    }
}
