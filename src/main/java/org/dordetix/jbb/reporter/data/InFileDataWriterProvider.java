package org.dordetix.jbb.reporter.data;

/**
 * The name "InFile" is the default of the specjbb.controller.data.provider property.
 */
public class InFileDataWriterProvider implements DataWriterProvider {

    @Override
    public String getName() {
        // Selected when the provider property has exactly this value.
        return "InFile";
    }

    @Override
    public String getDescription() {
        return "Writes frames to a gzip compressed file";
    }

    @Override
    public void shutdown() {
        // Each writer closes its own file
    }

    @Override
    public DataWriter newProvider(String fileName, int compressionLevel) {
        // Each call makes a new writer for its own file, which is created only on open.
        return new InFileDataWriter(fileName, compressionLevel);
    }
}
