/*
 * Round-trip tests for the run data log. writeLog fills a temporary gzip file through
 * RunDataWriter with FRAMES rounds of one stats frame and one mark frame, and each test reads it
 * back with RunDataReader through readAll. One test checks order and content. The other two damage
 * the file first and expect isDataValid to turn false: one changes a byte of the unpacked stream
 * and packs it again, the other cuts the compressed file in half. Each test calls writeLog itself,
 * and TemporaryFolder gives every test its own folder.
 */
package org.dordetix.jbb.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.dordetix.jbb.infra.ProfileData;
import org.dordetix.jbb.reporter.data.DataWriterFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Frames written through RunDataWriter come back through RunDataReader, and damage to the log
 * makes its data invalid.
 */
public class RunDataWriterTest {

    /**
     * Number of rounds in writeLog. Each round writes two frames, so a full read yields 2 * FRAMES
     * = 400 frames.
     */
    private static final int FRAMES = 200;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File writeLog() throws IOException {
        final File file = folder.newFile("run.data.gz");
        // The writer is closed at the end of the try block, before the file is returned, so a test
        // only ever reads a finished log.
        try (RunDataWriter writer = new RunDataWriter(new DataWriterFactory().newDataWriter("InFile", file.getPath(), 1), 3)) {
            for (int i = 0; i < FRAMES; i++) {
                // Stats and mark frames alternate. Frame 2*i is the stats of round i and frame
                // 2*i+1 is its mark, as the first test checks.
                writer.write(profileData(i));
                writer.writeMark("mark" + i, "value" + i);
            }
        }
        return file;
    }

    /**
     * Builds the same two entries for a given i on every call, so a test can rebuild the expected
     * data and compare it with equals; for i = 4 it holds 4L and 10.0.
     */
    private static ProfileData profileData(int i) {
        final ProfileData data = new ProfileData();
        data.put("controller.time", (long) i);
        data.put("agent.count", i * 2.5);
        return data;
    }

    /**
     * Drains the reader in read order. getNextPoint returning null marks the end of the stream and
     * ends the loop.
     */
    private static List<Frame> readAll(RunDataReader reader) {
        final List<Frame> frames = new ArrayList<>();
        Frame frame;
        while ((frame = reader.getNextPoint()) != null) {
            frames.add(frame);
        }
        return frames;
    }

    @Test
    public void framesComeBackInOrderAndValid() throws IOException {
        try (RunDataReader reader = new RunDataReader(writeLog().getPath())) {
            final List<Frame> frames = readAll(reader);
            assertEquals(2 * FRAMES, frames.size());
            for (int i = 0; i < FRAMES; i++) {
                // The casts to StatsFrame for even entries and MarkFrame for odd ones also check
                // the type of each frame.
                assertEquals(profileData(i), ((StatsFrame) frames.get(2 * i)).getProfileData());
                final MarkFrame mark = (MarkFrame) frames.get(2 * i + 1);
                assertEquals("mark" + i, mark.getKey());
                assertEquals("value" + i, mark.getValue());
            }
            // A further call after the end still returns null, and the untouched log reads as
            // valid.
            assertNull(reader.getNextPoint());
            assertTrue(reader.isDataValid());
        }
    }

    @Test
    public void changedDataFailsItsChecksum() throws IOException {
        final File file = writeLog();
        // The file is gzip-compressed, so it is unpacked to edit the raw frame bytes and packed
        // again before it is written back.
        final byte[] data = gunzip(Files.readAllBytes(file.toPath()));
        final byte[] value = "value7".getBytes(StandardCharsets.UTF_8);
        final int at = indexOf(data, value);
        // Changing one letter keeps the length the same. The reader still parses every frame, as
        // the count below shows, and only the validity check can reveal the change.
        data[at] = 'V';
        Files.write(file.toPath(), gzip(data));
        try (RunDataReader reader = new RunDataReader(file.getPath())) {
            // Reading goes on to the end of the stream despite the mismatch.
            assertEquals(2 * FRAMES, readAll(reader).size());
            assertFalse(reader.isDataValid());
        }
    }

    @Test
    public void logCutShortIsInvalid() throws IOException {
        final File file = writeLog();
        final byte[] data = Files.readAllBytes(file.toPath());
        // Halving the compressed bytes leaves a truncated gzip stream. The reader is expected to
        // stop early with fewer than 2 * FRAMES frames rather than throw, and to report the data
        // invalid.
        Files.write(file.toPath(), Arrays.copyOf(data, data.length / 2));
        try (RunDataReader reader = new RunDataReader(file.getPath())) {
            assertTrue(readAll(reader).size() < 2 * FRAMES);
            assertFalse(reader.isDataValid());
        }
    }

    /**
     * Linear search for the first offset at which part occurs, copying a window of part's length
     * at each position. The bound data.length - part.length still checks a match that ends at the
     * last byte. It throws AssertionError rather than returning -1, so a missing pattern fails the
     * test at once.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i <= data.length - part.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        throw new AssertionError("not found");
    }

    /**
     * Unpacks a whole gzip byte array in memory; transferTo copies until the end of the stream.
     */
    private static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /**
     * Closing the GZIPOutputStream at the end of the try block writes the gzip trailer, which is
     * why out is read only after that block.
     */
    private static byte[] gzip(byte[] data) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }
}
