package org.dordetix.jbb.core.comm.transport.encryption;

import org.dordetix.jbb.core.comm.transport.Data;
import org.dordetix.jbb.core.comm.transport.Layer;

/**
 * Layer that encrypts and decrypts input data.
 */
public interface EncryptionLayer extends Layer<Data, Data> {

}
