package org.dordetix.jbb.core.comm.transport;

/**
 * Generic definitions of a transport that is compose of several
 * {@link Layer}s. This kind of transport is used directly in the benchmark to
 * convert {@link org.dordetix.jbb.core.comm.Incoming} or
 * {@link org.dordetix.jbb.core.comm.Outgoing} objects down to some bytes.
 * 
 * @param <UT>
 *            UT - upper type, this is in most cases
 *            {@code org.dordetix.jbb.core.comm.Incoming} or
 *            {@code org.dordetix.jbb.core.comm.Outgoing}, it is the input to
 *            {@link #convertDown(Object)} as well as output of
 *            {@link #convertUp(Object)}.
 * @param <MT>
 *            MT - medium type, it is output of {@link #convertDown(Object)}
 *            and input of {@link #convertUp(Object)}, e.g. it is type of bytes
 *            transferred via a network
 * @see Layer
 */
public interface Transport<UT, MT> extends Layer<UT, MT> {

}
