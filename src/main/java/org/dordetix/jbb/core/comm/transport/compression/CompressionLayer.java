package org.dordetix.jbb.core.comm.transport.compression;

import org.dordetix.jbb.core.comm.transport.Data;
import org.dordetix.jbb.core.comm.transport.Layer;

/**
 * Layer that compresses and decompresses input data.
 */
public interface CompressionLayer extends Layer<Data, Data> {

}
