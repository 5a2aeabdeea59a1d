package org.dordetix.jbb.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Helpers for output files and streams.
 */
public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * Creates the directory {@code base}, or if it exists {@code base.1}, {@code base.2} and so on,
     * trying at most {@code attempts} names; returns the directory created.
     */
    public static Path createUniqueDir(Path base, int attempts) throws IOException {
        // Parents are created first, because createDirectory fails when they are missing.
        Files.createDirectories(base.toAbsolutePath().getParent());
        for (int i = 0; i < attempts; i++) {
            // The names tried are base, base.1, base.2 and so on.
            Path dir = i == 0 ? base : base.resolveSibling(base.getFileName() + "." + i);
            try {
                // createDirectory fails if the name exists, so two callers never get the same
                // directory.
                return Files.createDirectory(dir);
            } catch (FileAlreadyExistsException e) {
                // taken, try the next name
            }
        }
        // Reached at once when attempts is zero or less.
        throw new IOException("Cannot create a unique directory for " + base + " in " + attempts + " attempts");
    }

    /**
     * Returns the first name {@code <template>-NNNNN.data.gz} (NNNNN counting from 00001) that does
     * not exist yet in the directory, trying at most {@code attempts} numbers.
     */
    public static Path generateUniqueFileName(String dir, String template, int attempts) throws IOException {
        for (int i = 1; i <= attempts; i++) {
            // Template "run" and i 7 give run-00007.data.gz. Numbers above 99999 simply get wider.
            Path file = Paths.get(dir, String.format("%s-%05d.data.gz", template, i));
            // Nothing is created here; the caller creates the file.
            if (!Files.exists(file)) {
                return file;
            }
        }
        throw new IOException("No free file name for " + template + " in " + dir + " after " + attempts + " attempts");
    }

    /**
     * Copies everything written to the primary stream and, when set, to a secondary stream.
     */
    public static class JbbTeeStream extends OutputStream {

        private final PrintStream primary;
        /**
         * Guarded by this. It is replaced and cleared only in synchronized methods.
         */
        private OutputStream secondary;

        public JbbTeeStream(PrintStream primary) {
            this.primary = primary;
        }

        public synchronized void setSecondaryStream(OutputStream secondary) throws IOException {
            // Any previous secondary stream is closed before the new one is attached.
            closeSecondary();
            this.secondary = secondary;
        }

        public synchronized void closeSecondary() throws IOException {
            if (secondary != null) {
                secondary.close();
                secondary = null;
            }
        }

        /**
         * Flushes and detaches the secondary stream, so further output goes to the primary only.
         */
        public synchronized void reset() {
            // Flushed first, so buffered bytes reach the secondary stream before it is closed.
            flush();
            try {
                closeSecondary();
            } catch (IOException e) {
                // A secondary stream that fails to close is dropped anyway, so further writes go
                // to the primary only.
                secondary = null;
            }
        }

        @Override
        public synchronized void write(int b) throws IOException {
            // Primary first: when the secondary stream throws, the primary already holds the
            // bytes.
            primary.write(b);
            if (secondary != null) {
                secondary.write(b);
            }
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            primary.write(b, off, len);
            if (secondary != null) {
                secondary.write(b, off, len);
            }
        }

        @Override
        public synchronized void flush() {
            primary.flush();
            if (secondary != null) {
                try {
                    secondary.flush();
                } catch (IOException e) {
                    // the secondary copy is best effort; the primary output goes on
                }
            }
        }
    }
}
