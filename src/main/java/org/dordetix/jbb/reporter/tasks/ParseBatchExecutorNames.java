/*
 * Waits for the column-name task, keeps the prefix of each column that ends in ".poolName", then
 * sorts and deduplicates the prefixes. It builds a StringSubTree from them, publishes it as
 * batchExecutorTree, and returns it.
 */
package org.dordetix.jbb.reporter.tasks;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.util.StringSubTree;

public class ParseBatchExecutorNames extends AbstractReporterResultTask<StringSubTree> {
	private static final long serialVersionUID = 2420854409928590443L;

	private final ReadColumnNamesTask columnNamesTask;
	private Collection<String> columns;

	public ParseBatchExecutorNames(Reporter reporter, ReadColumnNamesTask columnNamesTask) {
		super(reporter, "Parse batch executor names");
		this.columnNamesTask = columnNamesTask;
	}

	@Override
	protected StringSubTree innerCompute() {
		columns = join(columnNamesTask);
		
		SortedSet<String> result = new TreeSet<>();
		// matches() forces the whole name to match, so the lazy group still takes everything
		// before the final ".poolName"; for example, "a.b.poolName" gives "a.b".
		Pattern pattern = Pattern.compile("(.+?)\\.poolName");

		for (String name: columns) {
			Matcher matcher = pattern.matcher(name);
			if (matcher.matches()) {
				String exName = matcher.group(1);
				result.add(exName);
			}
		}
		StringSubTree tree = new StringSubTree(".");
		tree.addAll(result);

		reporter.getParentContext().put("batchExecutorTree", tree);
		return tree;
	}
}
