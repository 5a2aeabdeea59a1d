/*
 * A reporter task whose only work is calling ensureRead on the source data.
 */
package org.dordetix.jbb.reporter.tasks;

import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;

public class PreReadDataTask extends AbstractReporterTask {

	private static final long serialVersionUID = 2218616690090088095L;
	private final SourceData source;

	public PreReadDataTask(Reporter reporter, SourceData source) {
		super(reporter, "Pre-reading source");
		this.source = source;
	}

	@Override
	protected void innerCompute() {
		source.ensureRead();
	}

}
