/*
 * Keys for choosing a response-time processor; ResponseTimeProcessorFactory maps each constant to
 * one implementation.
 */
package org.dordetix.jbb.infra.rtprocess;

public enum ResponseTimeProcessType {
    SCHEDULED_RT_RAW,
    SUBMITTED_RT_RAW
}
