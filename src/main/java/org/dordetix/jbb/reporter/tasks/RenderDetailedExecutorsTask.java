/*
 * Renders fork/join executor charts for each executor name parsed from the data. The outer task
 * waits on two parse tasks, one for the attribute list and one for the executor names, then builds
 * one nested subtask per name and invokes them together. Each subtask builds regex visitors over
 * the shared attribute list and fills them in two grouped passes over the same SourceData. It then
 * writes two line charts and five stacked-area charts under the fj folder, each named after its
 * executor.
 */
package org.dordetix.jbb.reporter.tasks;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.RecursiveAction;

import org.dordetix.jbb.reporter.RegexpVisitor;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;
import org.dordetix.jbb.reporter.Timeline;

public class RenderDetailedExecutorsTask extends AbstractReporterTask {

    private static final long serialVersionUID = -3840853043989611386L;
    private final Reporter reporter;
    private final SourceData data;
    /**
     * Supplies the attribute names that every subtask's patterns are matched against; innerCompute
     * waits for its result before building any subtask.
     */
    private final ParseAttributes parseAttrsTask;
    private final ParseBatchExecutorNames executorNameTreeTask;

    public RenderDetailedExecutorsTask(Reporter reporter, SourceData data, ParseAttributes parseAttrsTask, ParseBatchExecutorNames executorNameTreeTask) {
        super(reporter, "Render detailed executor statistics");
        this.reporter = reporter;
        this.data = data;
        this.parseAttrsTask = parseAttrsTask;
        this.executorNameTreeTask = executorNameTreeTask;
    }

    @Override
    protected void innerCompute() {
        // join waits for both parse tasks, so the inputs are complete before any subtask exists;
        // the one attribute collection is then shared by all subtasks.
        Collection<String> attrs = join(parseAttrsTask);
        Collection<String> executorNames = join(executorNameTreeTask).getValues();
        List<RecursiveAction> tasks = new ArrayList<>();
        // With no executor names the list stays empty and invokeAll returns at once with nothing
        // rendered.
        for (String name : executorNames) {
            tasks.add(new RenderDetailedExecutorTask(reporter, data, name, attrs));
        }
        // The stopwatch is paused around invokeAll so this task's own timing leaves out the time
        // the subtasks spend rendering.
        stopWatch.stop();
        invokeAll(tasks);
        stopWatch.start();
    }

    /**
     * Handles one executor name, which is spliced unescaped into every pattern below, so regex
     * characters in a name act as regex syntax.
     */
    public static class RenderDetailedExecutorTask extends AbstractReporterTask {

        private static final long serialVersionUID = 9132833329438279566L;
        private final SourceData data;
        private final String name;
        private final Collection<String> attrs;

        public RenderDetailedExecutorTask(Reporter reporter, SourceData data, String name, Collection<String> attrs) {
            super(reporter, "Detailed executor statistics: " + name);
            this.data = data;
            this.name = name;
            this.attrs = attrs;
        }

        @Override
        protected void innerCompute() {
            // The pool patterns wrap the name in (.*) on both sides, so the name may sit anywhere
            // in the attribute, and the dot before active matches any character.
            RegexpVisitor workersActive = new RegexpVisitor(attrs, "(.*)" + name + "(.*)\\.pool.active");
            RegexpVisitor workersActiveNonBlock = new RegexpVisitor(attrs, "(.*)" + name + "(.*)\\.pool.running");
            RegexpVisitor workersTotal = new RegexpVisitor(attrs, "(.*)" + name + "(.*)\\.pool.size");
            RegexpVisitor queueSize = new RegexpVisitor(attrs, "(.*)" + name + "(.*)\\.pool.queueSize");
            // The four pool visitors are filled in one pass; their data is read only after runPass
            // returns.
            data.runPass(workersActive, workersTotal, workersActiveNonBlock, queueSize);
            // The three thread counts share one chart; the queue length goes to its own file
            // because it carries the # elements label.
            reporter.renderLine("", Paths.get("fj", name + "-fj-workers").toString(),
                    workersActive.getData().integrate(reporter.getSmooth()).setValueLabel("# threads").setName("Active"),
                    workersActiveNonBlock.getData().integrate(reporter.getSmooth()).setValueLabel("# threads").setName("Active, non-blocked"),
                    workersTotal.getData().integrate(reporter.getSmooth()).setValueLabel("# threads").setName("Total")
            );
            reporter.renderLine("", Paths.get("fj", name + "-fj-queue").toString(),
                    queueSize.getData().integrate(reporter.getSmooth()).setValueLabel("# elements").setName("Queued")
            );

            // Unlike the pool patterns, these begin directly with the name, with no leading (.*).
            RegexpVisitor batchThreadsActive = new RegexpVisitor(attrs, name + "(.*)\\.batch.threadpool.active");
            RegexpVisitor batchThreadsAlive = new RegexpVisitor(attrs, name + "(.*)\\.batch.threadpool.alive");
            RegexpVisitor batchSubmitCreate = new RegexpVisitor(attrs, name + "(.*)\\.batch.submit.create");
            RegexpVisitor batchSubmitWait = new RegexpVisitor(attrs, name + "(.*)\\.batch.submit.wait");
            RegexpVisitor batchSlack = new RegexpVisitor(attrs, name + "(.*)\\.batch.slack");
            RegexpVisitor subbatchThreadsActive = new RegexpVisitor(attrs, name + "(.*).subbatch.threadpool.active");
            RegexpVisitor subbatchThreadsAlive = new RegexpVisitor(attrs, name + "(.*).subbatch.threadpool.alive");
            RegexpVisitor subbatchSubmitCreate = new RegexpVisitor(attrs, name + "(.*).subbatch.submit.create");
            RegexpVisitor subbatchSubmitWait = new RegexpVisitor(attrs, name + "(.*).subbatch.submit.wait");
            RegexpVisitor subbatchSlack = new RegexpVisitor(attrs, name + "(.*).subbatch.slack");
            RegexpVisitor batchQueue = new RegexpVisitor(attrs, name + "(.*).batch.queue.active");
            RegexpVisitor subbatchQueue = new RegexpVisitor(attrs, name + "(.*).subbatch.queue.active");
            // All twelve batch and subbatch visitors share this second pass.
            data.runPass(batchThreadsActive, batchThreadsAlive, batchSubmitCreate, batchSubmitWait, batchSlack,
                    subbatchThreadsActive, subbatchThreadsAlive, subbatchSubmitCreate, subbatchSubmitWait, subbatchSlack, batchQueue, subbatchQueue);
            // Each list groups series with one value label for one stacked chart: the three batch
            // time shares, the same three for subbatches, active workers, alive workers and the
            // two queue lengths.
            List<Timeline> batchStack = new ArrayList<>();
            batchStack.add(batchSubmitCreate.getData().integrate(reporter.getSmooth()).setValueLabel("% time").setName("Adding"));
            batchStack.add(batchSubmitWait.getData().integrate(reporter.getSmooth()).setValueLabel("% time").setName("Waiting for space"));
            batchStack.add(batchSlack.getData().integrate(reporter.getSmooth()).setValueLabel("% time").setName("Idle"));
            List<Timeline> subbatchStack = new ArrayList<>();
            subbatchStack.add(subbatchSubmitCreate.getData().integrate(reporter.getSmooth()).setValueLabel("% time").setName("Adding"));
            subbatchStack.add(subbatchSubmitWait.getData().integrate(reporter.getSmooth()).setValueLabel("% time").setName("Waiting for space"));
            subbatchStack.add(subbatchSlack.getData().integrate(reporter.getSmooth()).setValueLabel("% time").setName("Idle"));
            List<Timeline> threadStack = new ArrayList<>();
            threadStack.add(batchThreadsActive.getData().integrate(reporter.getSmooth()).setValueLabel("# threads").setName("Batch workers"));
            threadStack.add(subbatchThreadsActive.getData().integrate(reporter.getSmooth()).setValueLabel("# threads").setName("SubBatch workers"));
            List<Timeline> threadAliveStack = new ArrayList<>();
            threadAliveStack.add(batchThreadsAlive.getData().integrate(reporter.getSmooth()).setValueLabel("# threads").setName("Batch workers"));
            threadAliveStack.add(subbatchThreadsAlive.getData().integrate(reporter.getSmooth()).setValueLabel("# threads").setName("Subbatch workers"));
            List<Timeline> queueStack = new ArrayList<>();
            queueStack.add(batchQueue.getData().integrate(reporter.getSmooth()).setValueLabel("# elements").setName("Batch queue"));
            queueStack.add(subbatchQueue.getData().integrate(reporter.getSmooth()).setValueLabel("# elements").setName("Subbatch queue"));
            // Files go under fj with a suffix after the name, e.g. name exec gives fj/exec-batches
            // where the separator is /.
            reporter.renderStackedArea("", Paths.get("fj", name + "-batches").toString(), batchStack);
            reporter.renderStackedArea("", Paths.get("fj", name + "-subbatches").toString(), subbatchStack);
            reporter.renderStackedArea("", Paths.get("fj", name + "-threads").toString(), threadStack);
            reporter.renderStackedArea("", Paths.get("fj", name + "-threads-alive").toString(), threadAliveStack);
            reporter.renderStackedArea("", Paths.get("fj", name + "-queue").toString(), queueStack);
        }
    }
}
