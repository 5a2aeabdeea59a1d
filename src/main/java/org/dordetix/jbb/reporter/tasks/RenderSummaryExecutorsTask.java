/*
 * Builds seven stacked-area charts under "fj", in which every executor name from the
 * batch-executor parse task contributes one layer. For each name it creates pool visitors and
 * batch-queue visitors, runs them over the source data in two passes, and appends one smoothed
 * timeline per metric to seven lists. The charts are drawn only after every name has been
 * processed. Entries at the same index in each list come from the same executor, in the iteration
 * order of the name collection.
 */
package org.dordetix.jbb.reporter.tasks;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dordetix.jbb.reporter.RegexpVisitor;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;
import org.dordetix.jbb.reporter.Timeline;

public class RenderSummaryExecutorsTask extends AbstractReporterTask {

    private static final long serialVersionUID = -1372883136778420053L;
    private final SourceData data;
    private Collection<String> executorNames;
    private final ParseBatchExecutorNames executorNameTreeTask;
    private Collection<String> attrs;
    private final ParseAttributes parseAttrsTask;

    public RenderSummaryExecutorsTask(Reporter reporter, SourceData data, ParseBatchExecutorNames executorNameTreeTask, ParseAttributes parseAttrsTask) {
        super(reporter, "Render summary executor statistics");
        this.data = data;
        this.executorNameTreeTask = executorNameTreeTask;
        this.parseAttrsTask = parseAttrsTask;
    }

    @Override
    protected void innerCompute() {

        // Both joins block until their parse tasks finish; attrs must be set before the loop
        // builds any visitor.
        attrs = join(parseAttrsTask);
        executorNames = join(executorNameTreeTask).getValues();

        // One list per chart; each loop iteration adds exactly one timeline to each list, so with
        // no executor names all seven charts receive empty lists.
        List<Timeline> timelinesWorkersActive = new ArrayList<>();
        List<Timeline> timelinesWorkersActiveNotBlocked = new ArrayList<>();
        List<Timeline> timelinesWorkersTotal = new ArrayList<>();
        List<Timeline> timelinesQueueSize = new ArrayList<>();
        List<Timeline> timelinesThreadActive = new ArrayList<>();
        List<Timeline> timelinesBatchQueueActive = new ArrayList<>();
        List<Timeline> timelinesSubBatchQueueActive = new ArrayList<>();

        for (String name : executorNames) {

            // The first "(.*)" allows any prefix and the second allows any text between the
            // executor name and the escaped-dot suffix, so for a name X the pool.active pattern
            // would match an attribute such as "a.X.0.pool.active".
            RegexpVisitor workersActive = new RegexpVisitor(attrs, "(.*)" + name + "(.*)\\.pool.active");
            RegexpVisitor workersActiveNonBlock = new RegexpVisitor(attrs, "(.*)" + name + "(.*)\\.pool.running");
            RegexpVisitor workersTotal = new RegexpVisitor(attrs, "(.*)" + name + "(.*)\\.pool.size");
            RegexpVisitor queueSize = new RegexpVisitor(attrs, "(.*)" + name + "(.*)\\.pool.queueSize");

            // These four visitors share one pass, and their data is read right after it.
            data.runPass(workersActive, workersTotal, workersActiveNonBlock, queueSize);

            // Every series in this method is smoothed with the reporter's setting and named after
            // the executor, and that name labels its layer in the stacked chart.
            timelinesWorkersActive.add(workersActive.getData()
                                                    .integrate(reporter.getSmooth())
                                                    .setValueLabel("# threads")
                                                    .setName(name)
            );
            timelinesWorkersActiveNotBlocked.add(workersActiveNonBlock.getData()
                                                                      .integrate(reporter.getSmooth())
                                                                      .setValueLabel("# threads")
                                                                      .setName(name)
            );
            timelinesWorkersTotal.add(workersTotal.getData()
                                                  .integrate(reporter.getSmooth())
                                                  .setValueLabel("# threads")
                                                  .setName(name)
            );
            timelinesQueueSize.add(queueSize.getData()
                                            .integrate(reporter.getSmooth())
                                            .setValueLabel("# elements")
                                            .setName(name)
            );

            // Unlike the pool patterns, these start with the executor name itself rather than with
            // a "(.*)" prefix.
            RegexpVisitor threadsActive = new RegexpVisitor(attrs, name + "(.*)threadpool.active");
            RegexpVisitor batchQueueActive = new RegexpVisitor(attrs, name + "(.*)\\.batch.queue.active");
            RegexpVisitor subBatchQueueActive = new RegexpVisitor(attrs, name + "(.*).subbatch.queue.active");

            // A second pass over the source data, for this executor's thread and batch-queue
            // visitors.
            data.runPass(threadsActive, batchQueueActive, subBatchQueueActive);

            Timeline timeThreadActive = threadsActive.getData()
                                                     .integrate(reporter.getSmooth())
                                                     .setValueLabel("# threads")
                                                     .setName(name);
            Timeline timeBatchQueueActive = batchQueueActive.getData()
                                                            .integrate(reporter.getSmooth())
                                                            .setValueLabel("# batches in queues")
                                                            .setName(name);
            Timeline timeSubBatchQueueActive = subBatchQueueActive.getData()
                                                                  .integrate(reporter.getSmooth())
                                                                  .setValueLabel("# subbatches in queues")
                                                                  .setName(name);
            timelinesThreadActive.add(timeThreadActive);
            timelinesBatchQueueActive.add(timeBatchQueueActive);
            timelinesSubBatchQueueActive.add(timeSubBatchQueueActive);
        }

        // With the loop complete, each call draws one chart from one list; the title argument is
        // an empty string for all seven.
        reporter.renderStackedArea("",
                                   Paths.get("fj", "allthreads").toString(),
                                   timelinesThreadActive
        );
        reporter.renderStackedArea("",
                                   Paths.get("fj", "allbatches").toString(),
                                   timelinesBatchQueueActive
        );
        reporter.renderStackedArea("",
                                   Paths.get("fj", "allsubbatches").toString(),
                                   timelinesSubBatchQueueActive
        );
        reporter.renderStackedArea("",
                                   Paths.get("fj", "fj-active").toString(),
                                   timelinesWorkersActive
        );
        reporter.renderStackedArea("",
                                   Paths.get("fj", "fj-active-notblocked").toString(),
                                   timelinesWorkersActiveNotBlocked
        );
        reporter.renderStackedArea("",
                                   Paths.get("fj", "fj-total").toString(),
                                   timelinesWorkersTotal
        );
        reporter.renderStackedArea("",
                                   Paths.get("fj", "fj-queue-size").toString(),
                                   timelinesQueueSize
        );
    }
}
