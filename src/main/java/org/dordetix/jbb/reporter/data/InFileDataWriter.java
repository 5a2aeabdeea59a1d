package org.dordetix.jbb.reporter.data;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.GZIPOutputStream;

import org.dordetix.jbb.core.comm.ConnectionClient;
import org.dordetix.jbb.reporter.ChecksumFrame;
import org.dordetix.jbb.reporter.EndOfBlockFrame;
import org.dordetix.jbb.reporter.Frame;

/**
 * Serializes frames into one gzip file, the layout RunDataReader reads: the running Adler-32
 * checksum sits directly under the object stream, and each block ends with an
 * {@link EndOfBlockFrame} followed by a {@link ChecksumFrame} of every byte written so far.
 */
public class InFileDataWriter implements DataWriter {

    private static final Logger LOGGER = Logger.getLogger("org.dordetix.jbb");

    private final String fileName;
    private final int compressionLevel;
    private ObjectOutputStream oos;
    private CheckedOutputStream cos;

    public InFileDataWriter(String fileName, int compressionLevel) {
        this.fileName = fileName;
        this.compressionLevel = compressionLevel;
    }

    @Override
    public void open(ConnectionClient connectionClient) throws IOException {
        // The deflater is only reachable as the protected def, hence the subclass. Its initializer
        // sets the level after the gzip header was already written.
        OutputStream gzip = new GZIPOutputStream(new FileOutputStream(fileName), 65536) {
            {
                def.setLevel(compressionLevel);
            }
        };
        // The checksum is computed over the uncompressed object-stream bytes, not over the gzip
        // output.
        cos = new CheckedOutputStream(new BufferedOutputStream(gzip, 65536), new Adler32());
        // The stream header written here counts in the checksum of the first block.
        oos = new ObjectOutputStream(cos);
    }

    @Override
    public void write(Frame frame) throws IOException {
        oos.writeObject(frame);
    }

    @Override
    public void flush() throws IOException {
        oos.writeObject(new EndOfBlockFrame());
        // Pushes the buffered object data through cos, so the checksum covers every byte of the
        // block.
        oos.flush();
        // The checksum is never reset, so this frame's own bytes count toward the next block's
        // value.
        oos.writeObject(new ChecksumFrame(cos.getChecksum().getValue()));
        // Forgetting the frames written so far keeps memory bounded over a long run; the reset
        // marker counts in the next block on both sides.
        oos.reset();
        // Without this, the end of the block could stay buffered until the next block.
        oos.flush();
    }

    @Override
    public void close() {
        try {
            // This closes the whole chain, which writes the gzip trailer. A failure is only
            // logged.
            oos.close();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Cannot close " + fileName, e);
        }
    }
}
