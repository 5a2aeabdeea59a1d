/*
 * Lists the component kinds CONTROLLER, TXINJECTOR and BACKEND.
 */
package org.dordetix.jbb.infra;

/**
 * Component type
 * 
 *
 */
public enum Component {
	CONTROLLER, TXINJECTOR, BACKEND;
}
