/*
 * Waits for the column-name task and collects, from each column containing "transactions.", the
 * segment after its last dot into a sorted set, which it publishes as txNames and returns.
 */
package org.dordetix.jbb.reporter.tasks;

import java.util.Collection;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dordetix.jbb.reporter.Reporter;

public class ParseTxNamesTask extends AbstractReporterResultTask<Collection<String>> {

	private static final long serialVersionUID = -606208610641283081L;
	private Collection<String> columns;
	private final ReadColumnNamesTask columnNamesTask;

	public ParseTxNamesTask(Reporter reporter, ReadColumnNamesTask columnNamesTask) {
		super(reporter, "Parse transaction names");
		this.columnNamesTask = columnNamesTask;
	}
	
	@Override
	protected Collection<String> innerCompute() {
		columns = join(columnNamesTask);
		
		Collection<String> result = new TreeSet<String>();
		// Both earlier groups are greedy, so group 3 is the text after the final dot; for example,
		// "x.transactions.a.b" yields "b", and a name ending in a dot yields an empty string.
		Pattern pattern = Pattern.compile("(.*)transactions\\.(.*)\\.(.*)");
		
		for (String name: columns) {
			Matcher matcher = pattern.matcher(name);
			if (matcher.matches()) {
				String txName = matcher.group(3);
				result.add(txName);
			}
		}
		
        reporter.getParentContext().put("txNames", result);
		
		return result;
	}

}
