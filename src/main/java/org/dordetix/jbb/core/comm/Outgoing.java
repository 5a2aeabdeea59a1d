package org.dordetix.jbb.core.comm;

/**
 * Every outgoing type should extend this interface.
 *
 */
public interface Outgoing extends Transportable {

}
