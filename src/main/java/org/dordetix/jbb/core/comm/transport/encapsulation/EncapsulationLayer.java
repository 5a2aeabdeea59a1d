package org.dordetix.jbb.core.comm.transport.encapsulation;

import org.dordetix.jbb.core.comm.transport.Data;
import org.dordetix.jbb.core.comm.transport.Layer;

/**
 * Layer that serializes and deserializes objects.
 * 
 * @param <TT>
 *            top value type
 */
public interface EncapsulationLayer<TT> extends Layer<TT, Data> {

}
