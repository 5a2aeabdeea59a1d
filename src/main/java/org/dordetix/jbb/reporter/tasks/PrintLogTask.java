/*
 * Writes every record of the source data as text into a gzip-compressed log file in the data
 * folder under the reporter's target, then registers that file as a report resource.
 */
package org.dordetix.jbb.reporter.tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

import org.dordetix.jbb.reporter.DataPrinterVisitor;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;

public class PrintLogTask extends AbstractReporterTask {
	private static final long serialVersionUID = 5328196660676621256L;
	private final SourceData data;
	private final File outputFile;

	public PrintLogTask(Reporter reporter, SourceData data) {
		super(reporter, "Print profiling data");
		// The path is fixed once, at construction: the target folder, then data, then whatever
		// name the reporter returns for data.log.gz.
		outputFile = Paths.get(reporter.getTarget(), "data",
				reporter.getFileName("data.log.gz")).toFile();

		this.data = data;
	}

	@Override
	public void innerCompute() throws IOException {
		// Try-with-resources closes these in reverse order, so the writer flushes into the gzip
		// stream before the gzip trailer is written and the file is closed.
		try (FileOutputStream fos = new FileOutputStream(outputFile);
				GZIPOutputStream gos = new GZIPOutputStream(fos);
				PrintWriter pw = new PrintWriter(gos)) {
			data.runPass(new DataPrinterVisitor(pw));
		}
		// This runs only after the streams are closed, and is skipped if writing throws.
		reporter.getResources().addResource(outputFile);
	}
}
