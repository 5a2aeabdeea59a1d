/*
 * Reads serialized frames from a gzip run data file and checks the data block by block. An Adler32
 * checksum accumulates over the decompressed bytes. At each end-of-block frame it is compared with
 * the checksum frame that follows. Block markers are consumed silently. Reading ends with null at
 * an end-of-stream frame or at a plain end of file. isDataValid tells whether an end-of-stream
 * frame was seen without any mismatch. Progress is measured in compressed bytes by a counting
 * stream placed directly on the file.
 */
package org.dordetix.jbb.reporter;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.logging.Logger;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;

public class RunDataReader implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger("org.dordetix.jbb");

    private final ObjectInputStream ois;
    private final CountingInputStream fos;
    private final CheckedInputStream cis;
    private final Checksum checksum;
    private final long length;
    /**
     * Volatile, so threads other than the reading one see the latest values of these flags.
     */
    private volatile boolean checksumFailed;
    private volatile boolean endOfStream;

    public RunDataReader(String filename) {
        try {
            checksum = new Adler32();
            final File file = new File(filename);
            // The counter sits below the GZIP stream, so it counts compressed file bytes, in the
            // same unit as length. The checksum stream sits above decompression and covers
            // uncompressed data.
            fos = new CountingInputStream(new FileInputStream(filename));
            cis = new CheckedInputStream(new BufferedInputStream(new GZIPInputStream(fos), 65536), checksum);
            // The ObjectInputStream constructor reads the serialization stream header at once, so
            // a file that is not in this format fails here.
            ois = new ObjectInputStream(cis);
            length = file.length();
        } catch (IOException e) {
            // Any failure to open the file or read its headers becomes an unchecked exception, so
            // construction either gives a ready reader or throws.
            throw new IllegalStateException(e);
        }
    }

    public Frame getNextPoint() {
        try {
            final Frame frame = (Frame) ois.readObject();
            if (frame instanceof EndOfBlockFrame) {
                // The value is taken before the checksum frame is read and is never reset. It is
                // therefore a running total over everything read so far, and it matches only if
                // the stored value was computed over the same bytes.
                final long actual = cis.getChecksum().getValue();
                final ChecksumFrame checksum = (ChecksumFrame) ois.readObject();
                final long expected = checksum.getChecksum();
                if (actual != expected) {
                    LOGGER.warning("Checksum mismatch at " + fos.getReadBytes() + " bytes; expected = " + expected + ", actual = " + actual);
                    // A mismatch is logged and remembered, but reading carries on; callers see it
                    // only through isDataValid.
                    checksumFailed = true;
                }
                // The recursive call skips the block marker and its checksum frame, so callers
                // never receive either one; consecutive blocks each add one stack level.
                return getNextPoint();
            } else if (frame instanceof EndOfStreamFrame) {
                endOfStream = true;
                return null;
            } else {
                return frame;
            }
        } catch (EOFException e) {
            // A file that ends without an end-of-stream frame also gives null, but endOfStream
            // stays false, so the data counts as invalid.
            return null;
        } catch (IOException | ClassNotFoundException e) {
            // Corrupt data or an unknown class is raised as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        try {
            // Closing the innermost file stream releases the file; the wrapping streams are not
            // closed, and a close failure is ignored.
            fos.close();
        } catch (IOException e) {
            //ignore it
        }
    }

    public double getProgress() {
        // Compressed bytes read as a percentage of the file size; for example, 512 of 2048 bytes
        // gives 25.0. Buffered read-ahead can put this ahead of the frames returned so far.
        return 100. * fos.getReadBytes() / length;
    }

    public long readBytes() {
        return fos.getReadBytes();
    }

    /**
     * True only after an end-of-stream frame was read and no block had a checksum mismatch.
     */
    public boolean isDataValid() {
        return !checksumFailed && endOfStream;
    }

    /**
     * Pass-through stream that counts the bytes its read methods deliver. skip, mark and reset are
     * forwarded without changing the count.
     */
    public static class CountingInputStream extends InputStream {

        private long readBytes;
        private final InputStream back;

        public CountingInputStream(InputStream back) {
            this.back = back;
        }

        @Override
        public int available() throws IOException {
            return back.available();
        }

        @Override
        public void close() throws IOException {
            back.close();
        }

        @Override
        public void mark(int readlimit) {
            back.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return back.markSupported();
        }

        @Override
        public void reset() throws IOException {
            back.reset();
        }

        @Override
        public long skip(long n) throws IOException {
            return back.skip(n);
        }

        @Override
        public int read(byte[] b) throws IOException {
            int read = back.read(b);
            // read returns -1 at end of input and may return 0; neither adds to the count.
            if (read > 0) {
                readBytes += read;
            }
            return read;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = back.read(b, off, len);
            if (read > 0) {
                readBytes += read;
            }
            return read;
        }

        @Override
        public int read() throws IOException {
            final int read = back.read();
            if (read != -1) {
                readBytes += 1;
            }
            return read;
        }

        public long getReadBytes() {
            return readBytes;
        }
    }
}
