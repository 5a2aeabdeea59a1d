package org.dordetix.jbb.core.comm.transport;

import java.util.List;

import org.dordetix.jbb.core.comm.transport.encapsulation.EncapsulationLayer;

/**
 * {@link Transport} made of an encapsulation layer followed by layers that
 * transform its data (compression, encryption). Conversion down runs the
 * layers in order; conversion up runs them in reverse.
 */
class LayeredTransport<T> implements Transport<T, Data> {
    private final EncapsulationLayer<T> encapsulation;
    private final List<Layer<Data, Data>> layers;

    /**
     * With an empty layer list, the transport is the encapsulation alone.
     */
    LayeredTransport(EncapsulationLayer<T> encapsulation, List<Layer<Data, Data>> layers) {
        this.encapsulation = encapsulation;
        this.layers = layers;
    }

    @Override
    public Data convertDown(T topInstance) {
        Data data = encapsulation.convertDown(topInstance);
        // Layers run in list order, e.g. compress then encrypt.
        for (Layer<Data, Data> layer : layers) {
            data = layer.convertDown(data);
        }
        return data;
    }

    @Override
    public T convertUp(Data bottomInstance) {
        Data data = bottomInstance;
        // Undo in reverse: decrypt first, then decompress, then decapsulate.
        for (int i = layers.size() - 1; i >= 0; i--) {
            data = layers.get(i).convertUp(data);
        }
        return encapsulation.convertUp(data);
    }
}
