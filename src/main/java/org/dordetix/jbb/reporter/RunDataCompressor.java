/*
 * Rewrites a run data file into a new gzip file, named after the source plus .recompressed.gz, at
 * the chosen compression level. It reads the source twice. The first pass writes only the stats
 * frames, after interning the strings in their profile data, and the second pass writes every
 * other frame. Progress is printed to standard output as a percentage of compressed bytes read.
 */
package org.dordetix.jbb.reporter;

import java.io.PrintWriter;

import org.dordetix.jbb.reporter.data.DataWriterFactory;

public class RunDataCompressor {

    private final String source;
    private final int compressionLevel;

    public RunDataCompressor(String source, int compressionLevel) {
        this.source = source;
        this.compressionLevel = compressionLevel;
    }

    public void recompress() {
        final PrintWriter pw = new PrintWriter(System.out, true);


        // The writer stays open across both passes and is closed by try-with-resources at the end.
        try (RunDataWriter writer = new RunDataWriter(new DataWriterFactory().newDataWriter("InFile", source + ".recompressed.gz", compressionLevel), 1)) {
            pw.println("Pass 1: Interning strings in statistics");

            final RunDataReader reader = new RunDataReader(source);
            Frame data;
            // Frames come back in file order until the reader returns null. Frames that are not
            // stats frames are skipped here and written in pass 2.
            while ((data = reader.getNextPoint()) != null) {
                if (data instanceof StatsFrame) {
                    final StatsFrame sFrame = (StatsFrame) data;
                    sFrame.getProfileData().internAll();
                    writer.write(data);
                    // The carriage return sends the cursor back to the start of the line, so each
                    // percentage overwrites the previous one.
                    pw.printf("   %.2f%% done\r", reader.getProgress());
                }
            }
            pw.println();
            pw.println();
            reader.close();

            pw.println("Pass 2: Dumping other stringy stuff");
            // A fresh reader starts again from the beginning of the file, since the first reader
            // cannot be rewound.
            final RunDataReader secondReader = new RunDataReader(source);
            Frame secondData;
            while ((secondData = secondReader.getNextPoint()) != null) {
                if (!(secondData instanceof StatsFrame)) {
                    writer.write(secondData);
                    pw.printf("   %.2f%% done\r", secondReader.getProgress());
                }
            }
            pw.println();
            pw.println();
            secondReader.close();
        }
    }
}
