/*
 * Stateless layer. Going down, it deflates the whole byte array in memory; going up, it inflates
 * the stream back into one array. I/O failures become unchecked exceptions.
 */
package org.dordetix.jbb.core.comm.transport.compression;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.dordetix.jbb.core.comm.transport.Data;

/**
 * Compresses with {@link java.util.zip.Deflater} (zlib format).
 */
public class DeflaterCompressionLayer implements CompressionLayer {

    @Override
    public Data convertDown(Data topInstance) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Closing the deflater stream writes the end of the compressed output, so the buffer is
        // wrapped only after the try block ends.
        try (DeflaterOutputStream dos = new DeflaterOutputStream(os)) {
            dos.write(topInstance.getArray());
        } catch (IOException e) {
            throw new IllegalStateException("Compression failed", e);
        }
        return Data.wrap(os);
    }

    @Override
    public Data convertUp(Data bottomInstance) {
        try (InflaterInputStream is = new InflaterInputStream(bottomInstance.getStream())) {
            // Corrupt input raises a ZipException, which is an IOException and is caught below.
            return Data.wrap(is.readAllBytes());
        } catch (IOException e) {
            throw new IllegalStateException("Decompression failed", e);
        }
    }
}
