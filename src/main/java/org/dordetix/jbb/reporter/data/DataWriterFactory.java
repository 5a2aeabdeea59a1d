package org.dordetix.jbb.reporter.data;

import org.dordetix.jbb.core.spi.SpiFactory;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Creates data writers through the provider registered under a given name.
 */
public class DataWriterFactory extends SpiFactory<DataWriterProvider> {

    public DataWriterFactory() {
        super(DataWriterProvider.class);
    }

    /**
     * Uses the provider named by the specjbb.controller.data.provider property.
     */
    public DataWriter newDataWriter(String fileName, int compressionLevel) {
        // The property is read on every call.
        return newDataWriter(JbbProperties.getInstance().getDataWriterProvider(), fileName, compressionLevel);
    }

    public DataWriter newDataWriter(String providerName, String fileName, int compressionLevel) {
        // Each call returns a new writer from the named provider.
        return get(providerName).newProvider(fileName, compressionLevel);
    }
}
