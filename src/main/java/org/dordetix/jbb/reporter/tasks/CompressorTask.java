package org.dordetix.jbb.reporter.tasks;

import java.nio.file.Paths;

import org.dordetix.jbb.reporter.CleanForSubmissionContext;
import org.dordetix.jbb.reporter.Frame;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.RunDataReader;
import org.dordetix.jbb.reporter.RunDataWriter;
import org.dordetix.jbb.reporter.data.DataWriterFactory;

/**
 *
 * Produces a publishable copy of the binary log file in the target directory by
 * cleaning each frame for submission and writing it with the specified
 * compression level
 */
public class CompressorTask extends AbstractReporterTask {

	private static final long serialVersionUID = -2600665531265191491L;
	// compression level passed to the data writer
	private final int compressionLevel;
	// the source data file to compress
	private final String source;

	public CompressorTask(Reporter reporter, String source, int compressionLevel) {
		super(reporter, "Compress binary log file for publication");
		this.compressionLevel = compressionLevel;
		this.source = source;
	}

	@Override
	protected void innerCompute() throws Throwable {
		// The output file keeps the source file name but is placed in the reporter target
		// directory.
		try (RunDataWriter writer = new RunDataWriter(new DataWriterFactory().newDataWriter("InFile",
				Paths.get(reporter.getTarget(), Paths.get(source).getFileName().toString()).toString(),
				compressionLevel), 1)) {
			try (RunDataReader reader = new RunDataReader(source)) {
				Frame data;
				// One context is shared across all frames, so cleaning a frame may depend on
				// frames read before it.
				CleanForSubmissionContext ctx = new CleanForSubmissionContext();
				while ((data = reader.getNextPoint()) != null) {
					Frame frame = data.cleanForSubmission(ctx);
					// Frames for which cleaning returns null are dropped from the published copy.
					if (frame != null)
						writer.write(frame);
				}
			}
		}
	}

}
