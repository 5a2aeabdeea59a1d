package org.dordetix.jbb.core.comm.transport.encapsulation;

import org.dordetix.jbb.core.comm.transport.Data;

/**
 * Layer that passes the object itself by reference, with no copy.
 */
public class ReferenceEncapsulationLayer<T> implements EncapsulationLayer<T> {

    @Override
    public Data convertDown(T topInstance) {
        return Data.wrapReference(topInstance);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T convertUp(Data bottomInstance) {
        return (T) bottomInstance.getReference();
    }
}
