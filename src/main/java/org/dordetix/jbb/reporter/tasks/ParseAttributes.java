/*
 * Makes one pass over the source data and gathers the profile keys of every StatsFrame into a
 * HashSet, so duplicates collapse and order is unspecified; shouldRun returning true keeps this
 * visitor in the pass.
 */
package org.dordetix.jbb.reporter.tasks;

import java.util.Collection;
import java.util.HashSet;

import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;
import org.dordetix.jbb.reporter.StatsFrame;
import org.dordetix.jbb.reporter.Visitor;

public class ParseAttributes extends AbstractReporterResultTask<Collection<String>> {
	private static final long serialVersionUID = 5648677909954067014L;
	private final SourceData data;
	
	public ParseAttributes(Reporter reporter, SourceData data) {
		super(reporter, "Parsing attributes");
		this.data = data;
	}

	@Override
	protected Collection<String> innerCompute() {
		final Collection<String> result = new HashSet<>();
		
		data.runPass(new Visitor() {			

			@Override
			public void visit(StatsFrame point) {				
				result.addAll(point.getProfileData().getKeys());
			}
			
			@Override
			public boolean shouldRun() {
				return true;
			}

		});	
		
		return result;
	}

}
