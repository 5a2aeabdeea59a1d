/*
 * Renders per-transaction dot charts for each executor and transaction pair that occurs in the
 * attribute names, plus a queued HTML page task for each pair. innerCompute joins three parse
 * tasks and stores their results in fields that the inner subtasks read. It also computes two rate
 * series that those subtasks share: the overall injector success series and one incoming-request
 * series per executor. After creating the images and html output folders, it starts one subtask
 * per matching pair. Each subtask runs its own pass, renders up to eight charts and appends a
 * template task to the shared list, which is not run here.
 */
package org.dordetix.jbb.reporter.tasks;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.TimeUnit;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.dordetix.jbb.reporter.RegexpVisitor;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;
import org.dordetix.jbb.reporter.Timeline;

public class RenderDetailedTransaction extends AbstractReporterTask {

    private static final long serialVersionUID = 1280085989707108131L;

    private final Template report;
    private final SourceData data;
    /**
     * Assigned in innerCompute before any subtask exists; RenderTransaction reads it through the
     * enclosing instance.
     */
    private Collection<String> attrNames;

    private final ParseAttributes parseAttrsTask;
    private Collection<String> executorNames;
    private final ParseExecutorNames executorNameTreeTask;
    private Collection<String> txNames;
    private final ParseTxNamesTask txNamesTask;
    /**
     * Shared output list: every subtask appends exactly one template task here.
     */
    private final List<Reporter.RenderTemplateTask> templates;


    public RenderDetailedTransaction(Reporter reporter, Template report, SourceData data, ParseAttributes parseAttrsTask, ParseExecutorNames executorNameTreeTask, ParseTxNamesTask txNamesTask, List<Reporter.RenderTemplateTask> templates) {
        super(reporter, "Render Detailed Transaction");
        this.report = report;
        this.data = data;
        this.parseAttrsTask = parseAttrsTask;
        this.executorNameTreeTask = executorNameTreeTask;
        this.txNamesTask = txNamesTask;
        this.templates = templates;
    }

    @Override
    protected void innerCompute() {
        attrNames = join(parseAttrsTask);
        txNames = join(txNamesTask);
        executorNames = join(executorNameTreeTask).getValues();

        // Measurements of successful txs
        RegexpVisitor successIR = new RegexpVisitor(attrNames, "controller.txInjector(.*).success");
        data.runPass(successIR);

        // Only the differenced series is kept; it is the denominator shared by every subtask's
        // per-IR charts.
        Timeline sucessIRtimeline = successIR.getData().getDifference();

        // One visitor per executor, keyed by name, so a single runPass fills them all and each
        // result can be fetched again by executor; a repeated name only replaces an identical
        // visitor.
        Map<String,RegexpVisitor> incomingVisitors = new HashMap<>();
        for(String executorName: executorNames){
            RegexpVisitor incomingVisitor = new RegexpVisitor(attrNames, "(.*)"+executorName+"(.*)TXINJECTOR.requests.type(.*)");
            incomingVisitors.put(executorName, incomingVisitor);
        }

        data.runPass(incomingVisitors.values());

        Map<String, Timeline> incomingDatas = new HashMap<>();

        for(String executorName: executorNames){
            incomingDatas.put(executorName, incomingVisitors.get(executorName).getData().getDifference());
        }


        // If either output folder cannot be created, innerCompute returns before any subtask is
        // built, so no chart or page is produced.
        if (!reporter.createResDir("images", "txDetails")) {
            return;
        }

        if (!reporter.createResDir("html", "txDetails")) {
            return;
        }

        List<RecursiveAction> tasks = new ArrayList<>();
        for (String executorName : executorNames) {
            // anyMatch keeps only pairs whose two names both occur in some attribute; an executor
            // with no matching transaction gets no subtask.
            for (String txName : txNames) {
                if (anyMatch(attrNames, executorName, txName))
                    tasks.add(new RenderTransaction(reporter, executorName, txName,sucessIRtimeline,incomingDatas.get(executorName)));
            }
        }
        // Paused so that subtask time is not counted in this task's own timing.
        stopWatch.stop();
        invokeAll(tasks);
        stopWatch.start();
    }

    /**
     * Returns true at the first string that contains every substring, in any position. An empty
     * collection gives false. Example: a.exec1.transactions.success.TxA contains both exec1 and
     * TxA, so the pair (exec1, TxA) gets a subtask.
     */
    private boolean anyMatch(Collection<String> collection, String... substrings) {
        for (String string : collection) {
            boolean containsAll = true;
            for (String substring : substrings) {
                if (!string.contains(substring)) {
                    containsAll = false;
                }
            }

            if (containsAll)
                return true;
        }
        return false;
    }

    /**
     * Non-static, so it reads attrNames, data, report and templates from the enclosing task; the
     * label executor-txName names every file it writes.
     */
    private class RenderTransaction extends AbstractReporterTask {

        private static final long serialVersionUID = -5749981194915361462L;
        private final String executorName;
        private final String txName;
        private final Timeline successIR;
        private final Timeline incomingData;
        private final String label;

        public RenderTransaction(Reporter reporter, String executorName, String txName, Timeline successIR, Timeline incomingData) {
            super(reporter, "Detailed transaction data: " + txName + " @ " + executorName);
            this.executorName = executorName;
            this.txName = txName;
            this.successIR = successIR;
            this.incomingData = incomingData;
            this.label = executorName + "-" + txName;
        }

        @Override
        protected void innerCompute() {
            // Both names are spliced unescaped into the patterns, and every unescaped dot matches
            // any character.
            RegexpVisitor successVisitor = new RegexpVisitor(attrNames, "(.*)" + executorName + ".transactions.success." + txName);
            RegexpVisitor failedVisitor = new RegexpVisitor(attrNames, "(.*)" + executorName + ".transactions.failed." + txName);
            RegexpVisitor timeVisitor = new RegexpVisitor(attrNames, "(.*)" + executorName + ".transactions.time." + txName);

            data.runPass(
                    successVisitor, failedVisitor, timeVisitor
            );

            Timeline timelineSuccess = successVisitor.getData();
            if (!timelineSuccess.isEmpty()) {
                reporter.renderDots("", Paths.get("txDetails", label + "-success").toString(),
                        timelineSuccess.getDifference().setValueLabel("tx/sec").setName(label));

                reporter.renderDots("", Paths.get("txDetails", label + "-success-ir").toString(),
                        timelineSuccess.getDifference().divide(successIR).filterNan().setValueLabel("txs / IR").setName(label));



                // The per-request chart is skipped when the executor's incoming series is empty,
                // leaving only the rate and per-IR charts.
                if (!incomingData.isEmpty()) {
                    reporter.renderDots("", Paths.get("txDetails", label + "-success-relative").toString(),
                            timelineSuccess.getDifference().divide(incomingData).filterNan().setValueLabel("txs / local request").setName(label));
                }
            }

            Timeline timelineFailed = failedVisitor.getData();
            if (!timelineFailed.isEmpty()) {
                reporter.renderDots("", Paths.get("txDetails", label + "-failed").toString(),
                        timelineFailed.getDifference().setValueLabel("tx/sec").setName(label));
            }

            Timeline timelineTime = timeVisitor.getData();
            if (!timelineTime.isEmpty()) {
                // Dividing by TimeUnit.MILLISECONDS.toNanos(1), which is 1,000,000, turns
                // nanoseconds into milliseconds, e.g. a difference of 5,000,000 becomes 5 msec /
                // sec.
                reporter.renderDots("", Paths.get("txDetails", label + "-time").toString(),
                        timelineTime.getDifference().divide(TimeUnit.MILLISECONDS.toNanos(1)).filterNan().setValueLabel("msec / sec").setName(label)
                );

                reporter.renderDots("", Paths.get("txDetails", label + "-time-ir").toString(),
                        timelineTime.getDifference().divide(successIR).divide(TimeUnit.MILLISECONDS.toNanos(1)).filterNan().setValueLabel("msec / IR").setName(label));

               if (!incomingData.isEmpty()) {
                    reporter.renderDots("", Paths.get("txDetails", label + "-time-relative").toString(),
                            timelineTime.getDifference().divide(incomingData).divide(TimeUnit.MILLISECONDS.toNanos(1)).filterNan().setValueLabel("msec / local request").setName(label));
                }
            }

            // Time per transaction divides the time series by the success series, e.g. 20,000,000
            // over 4 successes is 5,000,000, shown as 5 msec / tx.
            if (!timelineSuccess.isEmpty() && !timelineTime.isEmpty())
                reporter.renderDots("", Paths.get("txDetails", label + "-time-perone").toString(),
                    timelineTime.getDifference().divide(timelineSuccess.getDifference()).divide(TimeUnit.MILLISECONDS.toNanos(1)).filterNan()
                            .setValueLabel("msec / tx").setName(label));

            // The new context chains to the reporter's parent context, so keys not put here are
            // looked up there, and each subtask gets its own map for its keys.
            VelocityContext context = new VelocityContext(new ConcurrentHashMap(), reporter.getParentContext());

            context.put("label", label);
            context.put("transaction", txName);
            context.put("executor", executorName);
            // These flags tell the template which of the charts above were written.
            context.put("timelineFailedisEmpty", timelineFailed.isEmpty());
            context.put("timelineSuccessisEmpty", timelineSuccess.isEmpty());
            context.put("timelineTimeisEmpty", timelineTime.isEmpty());
            context.put("incomingDataisEmpty", incomingData.isEmpty());

            // The page path is target/html/txDetails plus a file name that getFileName derives
            // from the label; the task is only queued, not run.
            templates.add(new Reporter.RenderTemplateTask(reporter, Paths.get(reporter.getTarget(), "html", "txDetails", reporter.getFileName(label) + ".html"), report, context));

        }
    }
}
