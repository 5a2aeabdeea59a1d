/*
 * Collects the column names found in the source data by running one ColumnNamesVisitor pass over
 * it, and returns them as a sorted set.
 */
package org.dordetix.jbb.reporter.tasks;

import java.util.SortedSet;
import java.util.TreeSet;

import org.dordetix.jbb.reporter.ColumnNamesVisitor;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;

public class ReadColumnNamesTask extends AbstractReporterResultTask<SortedSet<String>> {
    private static final long serialVersionUID = 6653171205162124675L;
    private final SourceData data;

    public ReadColumnNamesTask(Reporter reporter, SourceData data) {
        super(reporter, "Read column names");
        this.data = data;
    }

    @Override
    protected SortedSet<String> innerCompute() {
        ColumnNamesVisitor columnNamesVisitor = new ColumnNamesVisitor();
        data.runPass(columnNamesVisitor);
        // Copying into a TreeSet sorts the names and drops duplicates, whatever kind of collection
        // the visitor returns.
        return new TreeSet<>(columnNamesVisitor.getNames());
    }
}
