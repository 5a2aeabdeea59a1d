/*
 * Waits for the column-name task and extracts executor names from columns ending in ".name" into a
 * sorted, deduplicated set. It builds a StringSubTree from them, publishes it as executorTree, and
 * returns it.
 */
package org.dordetix.jbb.reporter.tasks;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.util.StringSubTree;

public class ParseExecutorNames extends AbstractReporterResultTask<StringSubTree> {
	private static final long serialVersionUID = -2150002158701318023L;

	private final ReadColumnNamesTask columnNamesTask;
	private Collection<String> columns;

	public ParseExecutorNames(Reporter reporter, ReadColumnNamesTask columnNamesTask) {
		super(reporter, "Parse executor names");
		this.columnNamesTask = columnNamesTask;
	}

	@Override
	protected StringSubTree innerCompute() {
		columns = join(columnNamesTask);
		
		SortedSet<String> result = new TreeSet<>();
		// The three lazy groups take the first three dotted segments and the greedy fourth takes
		// the rest, so "a.b.c.d.e.name" yields "d.e"; names with fewer than four dots before
		// ".name" do not match.
		Pattern pattern = Pattern.compile("(.*?)\\.(.*?)\\.(.*?)\\.(.*)\\.name");

		for (String name: columns) {
			Matcher matcher = pattern.matcher(name);
			if (matcher.matches()) {
				String exName = matcher.group(4);
				result.add(exName);
			}
		}
		StringSubTree tree = new StringSubTree(".");
		tree.addAll(result);

		reporter.getParentContext().put("executorTree", tree);
		return tree;
	}
}
