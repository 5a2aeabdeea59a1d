/*
 * Draws the total-transaction charts: per-second success and failure rates, time spent in
 * transactions as an absolute and a relative chart, and in-flight counts, each stacked by
 * transaction name. It builds four visitors per name and runs all of them in one pass. It then
 * reads them back by key to build one timeline per name for each chart, filtering the lists before
 * drawing.
 */
package org.dordetix.jbb.reporter.tasks;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.dordetix.jbb.reporter.RegexpVisitor;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;
import org.dordetix.jbb.reporter.Timeline;
import org.dordetix.jbb.reporter.Visitor;

public class RenderTotalTransactionsTask extends AbstractReporterTask {

    private static final long serialVersionUID = 3764956202208717485L;
    private final SourceData data;
    private Collection<String> txNames;
    private final ParseTxNamesTask txNamesTask;
    private Collection<String> attrs;
    private final ParseAttributes parseAttrsTask;

    public RenderTotalTransactionsTask(Reporter reporter, SourceData data, ParseTxNamesTask txNamesTask, ParseAttributes parseAttrsTask) {
        super(reporter, "Total transaction statistics");
        this.data = data;
        this.txNamesTask = txNamesTask;
        this.parseAttrsTask = parseAttrsTask;
    }

    @Override
    protected void innerCompute() {

        // If the image directory cannot be created, the task returns before the parse results are
        // even joined, so nothing is drawn.
        if (!reporter.createResDir("images", "totalTx")) {
            return;
        }

        attrs = join(parseAttrsTask);
        txNames = join(txNamesTask);

        List<Visitor> visitorsToRun = new ArrayList<>();
        Map<String, RegexpVisitor> txVisitors = new HashMap<>();

        // Keys are the transaction name plus a fixed suffix, e.g. "Foo-success", whose pattern
        // matches an attribute like "x.success.Foo". If a name appears twice in txNames, the
        // second put replaces the first visitor, so each key still maps to exactly one visitor.
        for (String name : txNames) {
            txVisitors.put(name + "-success", new RegexpVisitor(attrs, "(.*)success." + name));
            txVisitors.put(name + "-failed", new RegexpVisitor(attrs, "(.*)failed." + name));
            txVisitors.put(name + "-time", new RegexpVisitor(attrs, "(.*)time." + name));
            txVisitors.put(name + "-inflight", new RegexpVisitor(attrs, "(.*)inflight." + name));
        }
        visitorsToRun.addAll(txVisitors.values());
        // Every visitor for every name runs in this single pass, before any getData call below.
        data.runPass(visitorsToRun);

        List<Timeline> successTimelines = new ArrayList<>();
        for (String name : txNames) {
                RegexpVisitor visitor = txVisitors.get(name + "-success");
                Timeline timeline = visitor.getData()
                                           .getDifference()
                                           .integrate(reporter.getSmooth())
                                           .setName(name)
                                           .setValueLabel("Tx/sec");

                successTimelines.add(timeline);
        }
        // The 0.01 threshold corresponds to the "1%" in the title; the failed and time charts use
        // the same value.
        reporter.renderStackedArea("Success transactions (filtered >1%)", Paths.get("totalTx", "successTransactions").toString(), Reporter.filter(successTimelines, 0.01));

        List<Timeline> failedTimelines = new ArrayList<>();
        for (String name : txNames) {
                RegexpVisitor visitor = txVisitors.get(name + "-failed");
                Timeline timeline = visitor.getData()
                                           .getDifference()
                                           .integrate(reporter.getSmooth())
                                           .setName(name)
                                           .setValueLabel("Tx/sec");

                failedTimelines.add(timeline);
        }
        reporter.renderStackedArea("Failed transactions (filtered >1%)", Paths.get("totalTx", "failedTransactions").toString(), Reporter.filter(failedTimelines, 0.01));

        List<Timeline> timeTimelines = new ArrayList<>();
        for (String name : txNames) {
                RegexpVisitor visitor = txVisitors.get(name + "-time");
                // The divisor is TimeUnit.SECONDS.toNanos(1), which is 1,000,000,000, so a
                // smoothed difference of 500,000,000 is plotted as 0.5 on the "sec / sec" axis.
                Timeline timeline = visitor.getData()
                                           .getDifference()
                                           .integrate(reporter.getSmooth()).divide(TimeUnit.SECONDS.toNanos(1))
                                           .setName(name)
                                           .setValueLabel("Time spent, sec / sec");

                timeTimelines.add(timeline);
        }
        // The same filtered list is drawn twice, once with the final flag false and once with it
        // true, matching the plain and "relative" titles.
        reporter.renderStackedArea("Time spent in transactions (filtered >1%)", Paths.get("totalTx", "timeTransactions").toString(), Reporter.filter(timeTimelines, 0.01), false);
        reporter.renderStackedArea("Time spent in transactions (relative, filtered >1%)", Paths.get("totalTx", "timeTransactions-relative").toString(), Reporter.filter(timeTimelines, 0.01), true);

        List<Timeline> timeInflight = new ArrayList<>();
        for (String name : txNames) {
                RegexpVisitor visitor = txVisitors.get(name + "-inflight");
                // In-flight counts are smoothed without getDifference, and their filter uses
                // 0.001, the "0.1%" in the title.
                Timeline timeline = visitor.getData()
                                           .integrate(reporter.getSmooth())
                                           .setName(name)
                                           .setValueLabel("# in-flight");
                timeInflight.add(timeline);
        }
        reporter.renderStackedArea("Transactions in-flight (filtered >0.1%)", Paths.get("totalTx", "inflightTransactions").toString(), Reporter.filter(timeInflight, 0.001), false);
    }
}
