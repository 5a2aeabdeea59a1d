/*
 * Renders the per-executor pages for every executor name that the conventions classify as HQ, SP
 * or SM. The outer task waits for the attribute and executor-name parsing tasks. For each name it
 * then queues a Velocity page render into the shared templates list and builds a chart subtask of
 * the matching kind. The inner subtask classes are non-static and read the outer task's data,
 * attrs and getFileName, so they rely on attrs being assigned before they run. Each subtask
 * matches its attributes with regex visitors, runs them over the source data in one pass, and
 * hands the smoothed timelines to the reporter's chart renderers.
 */
package org.dordetix.jbb.reporter.tasks;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinTask;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.dordetix.jbb.core.Conventions;
import org.dordetix.jbb.reporter.RegexpVisitor;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.SourceData;

public class RenderSpecificTask extends AbstractReporterTask{

    private static final long serialVersionUID = -6907451597043126446L;
    private final SourceData data;
    /**
     * Filled from the executor-name task's result inside innerCompute, and null until then.
     */
    private Collection<String> names;
    private final ParseExecutorNames executorNameTreeTask;
    /**
     * Attribute names from the parse task, assigned in innerCompute before any subtask is built;
     * the inner render classes read this field, so it must be set before invokeAll runs them.
     */
    private Collection<String> attrs;
    private final ParseAttributes parseAttrsTask;
    /**
     * The page templates for HQ, SM and SP names; writeReport pairs each one with a single
     * executor name.
     */
    private final Template hqReport;
    private final Template smReport;
    private final Template spReport;
    /**
     * Supplied by the caller; writeReport appends one page render per matched role here instead of
     * running it, so the caller decides when those pages are produced.
     */
    private final List<Reporter.RenderTemplateTask> templates;

    public RenderSpecificTask(Reporter reporter, SourceData data, ParseExecutorNames executorNameTreeTask, ParseAttributes parseAttrsTask, Template hqReport, Template smReport, Template spReport, List<Reporter.RenderTemplateTask> templates) {
        super(reporter, "Render Specifics");
        this.executorNameTreeTask = executorNameTreeTask;
        this.data = data;
        this.parseAttrsTask = parseAttrsTask;
        this.hqReport = hqReport;
        this.smReport = smReport;
        this.spReport = spReport;
        this.templates = templates;
    }

    @Override
    public void innerCompute() {

        // Both directories are needed. Because of the short-circuit, a failure to create the html
        // directory skips the images attempt. Either failure ends the task with no pages queued
        // and no charts drawn.
        if (!reporter.createResDir("html", "executors") || !reporter.createResDir("images", "executors")) {
            return;
        }

        // join blocks until the parse task completes; attrs is taken first because every subtask
        // reads it.
        attrs = join(parseAttrsTask);
        names = join(executorNameTreeTask).getValues();

        List<ForkJoinTask> tasks = new ArrayList<>();
        // The three checks are independent, not else-if, so a name that satisfies several
        // conventions gets a subtask and a page for each, and a name that satisfies none is
        // skipped silently.
        for (String name : names) {
            if (Conventions.isHQ(name)) {
                tasks.add(new RenderHQ(reporter, name));
                writeReport(hqReport, name);
            }
            if (Conventions.isSP(name)) {
                tasks.add(new RenderSP(reporter, name));
                writeReport(spReport, name);
            }
            if (Conventions.isSM(name)) {
                tasks.add(new RenderSM(reporter, name));
                writeReport(smReport, name);
            }
        }

        // time spent in the subtasks is not counted for this task
        stopWatch.stop();
        // invokeAll forks the subtasks and returns only once all of them have completed, so the
        // stopWatch restarts after the charts exist; an exception thrown by a subtask surfaces
        // here.
        invokeAll(tasks);
        stopWatch.start();
    }

    /**
     * Queues, but does not run, a page render for one executor. The context keeps its own map for
     * the "executor" key and chains to the reporter's parent context, so values held there stay
     * visible to the page. Output goes to the target directory under html/executors, named by
     * reporter.getFileName plus ".html".
     */
    private void writeReport(Template report, String executor) {
        VelocityContext context = new VelocityContext(new ConcurrentHashMap<>(), reporter.getParentContext());
        context.put("executor", executor);
        templates.add(new Reporter.RenderTemplateTask(reporter, Paths.get(reporter.getTarget(), "html", "executors", reporter.getFileName(executor) + ".html"), report, context));
    }

    /**
     * Prefixes the name with an "executors" segment using the platform separator, e.g.
     * "SM-1-productCache" becomes "executors/SM-1-productCache" on Unix-like systems; every chart
     * call in the inner classes takes this as its output name.
     */
    private String getFileName(String name) {
        return Paths.get("executors", name).toString();
    }

    /**
     * Draws the caching, customer, coupon and replenish charts for one SM executor name.
     */
    public class RenderSM extends AbstractReporterTask {


        private static final long serialVersionUID = -3236007248841787957L;
        private final String name;

        public RenderSM(Reporter reporter, String name) {
            super(reporter, "SM specific data: " + name);
            this.name = name;
        }

        @Override
        public void innerCompute() {


            // Each pattern is "(.*)", then the executor name, then a fixed suffix. The name is
            // inserted unquoted, so any regex metacharacters in it act as pattern syntax, and the
            // dots in the suffix match any character.
            RegexpVisitor productCacheHit = new RegexpVisitor(attrs, "(.*)" + name + ".productCache.hit");
            RegexpVisitor productCacheMiss = new RegexpVisitor(attrs, "(.*)" + name + ".productCache.miss");

            RegexpVisitor customerProfileHit = new RegexpVisitor(attrs, "(.*)" + name + ".customerProfileCache.hit");
            RegexpVisitor customerProfileHitW = new RegexpVisitor(attrs, "(.*)" + name + ".customerProfileCache.hit_waited");
            RegexpVisitor customerProfileMiss = new RegexpVisitor(attrs, "(.*)" + name + ".customerProfileCache.miss");

            RegexpVisitor customerQueue = new RegexpVisitor(attrs, "(.*)" + name + ".customers.queue");
            RegexpVisitor customerCacheHit = new RegexpVisitor(attrs, "(.*)" + name + ".customerCache.hit");
            RegexpVisitor customerCacheMiss = new RegexpVisitor(attrs, "(.*)" + name + ".customerCache.miss");

            RegexpVisitor customerSelectorActive = new RegexpVisitor(attrs, "(.*)" + name + ".customerSelector.active");
            RegexpVisitor customerSelectorLocal = new RegexpVisitor(attrs, "(.*)" + name + ".customerSelector.local");
            RegexpVisitor customerSelectorRemote = new RegexpVisitor(attrs, "(.*)" + name + ".customerSelector.remote");

            RegexpVisitor specificCouponIssued = new RegexpVisitor(attrs, "(.*)" + name + ".coupon.specificIssued");
            RegexpVisitor specificCouponApplied = new RegexpVisitor(attrs, "(.*)" + name + ".coupon.specificApplied");
            RegexpVisitor specificCouponExpired = new RegexpVisitor(attrs, "(.*)" + name + ".coupon.specificExpired");

            RegexpVisitor genericCouponIssued = new RegexpVisitor(attrs, "(.*)" + name + ".coupon.genericIssued");
            RegexpVisitor genericCouponApplied = new RegexpVisitor(attrs, "(.*)" + name + ".coupon.genericApplied");
            RegexpVisitor genericCouponExpired = new RegexpVisitor(attrs, "(.*)" + name + ".coupon.genericExpired");

            RegexpVisitor replenishStarted = new RegexpVisitor(attrs, "(.*)" + name + ".replenish.started");
            RegexpVisitor replenishCompleted = new RegexpVisitor(attrs, "(.*)" + name + ".replenish.completed");

            // All nineteen visitors go to one runPass call so their data is collected together;
            // getData is read only after this call returns.
            data.runPass(productCacheHit, productCacheMiss, customerQueue, customerCacheHit, customerCacheMiss,
                         customerSelectorActive, customerSelectorLocal, customerSelectorRemote,
                         specificCouponIssued, specificCouponApplied, specificCouponExpired,
                         genericCouponIssued, genericCouponApplied, genericCouponExpired,
                         replenishStarted, replenishCompleted,
                         customerProfileHit, customerProfileHitW, customerProfileMiss);

            // Counter-style series go through getDifference before smoothing and are labelled "#
            // per sec"; the same chain is used for every cache, coupon and replenish chart in this
            // method.
            reporter.renderDots("", getFileName(name + "-productCache"),
                                productCacheHit.getData().getDifference().integrate(reporter.getSmooth()).setValueLabel("# per sec").setName("Cache hits"),
                                productCacheMiss.getData().getDifference().integrate(reporter.getSmooth()).setValueLabel("# per sec").setName("Cache misses")
            );

            reporter.renderDots("", getFileName(name + "-customerProfileCache"),
                                customerProfileHit.getData().getDifference().integrate(reporter.getSmooth()).setValueLabel("# per sec").setName("Cache hits"),
                                customerProfileHitW.getData().getDifference().integrate(reporter.getSmooth()).setValueLabel("# per sec").setName("Cache hits (waited)"),
                                customerProfileMiss.getData().getDifference().integrate(reporter.getSmooth()).setValueLabel("# per sec").setName("Cache misses")
            );

            // Queue length and active selector count are smoothed as they are, without
            // getDifference, and labelled with a plain "#".
            reporter.renderDots("", getFileName(name + "-customers"),
                                customerQueue.getData().integrate(reporter.getSmooth()).setValueLabel("#").setName("Available"),
                                customerSelectorActive.getData().integrate(reporter.getSmooth()).setValueLabel("#").setName("Active")
            );

            reporter.renderDots("", getFileName(name + "-customerCache"),
                                customerCacheHit.getData().getDifference().integrate(reporter.getSmooth()).setValueLabel("# per sec").setName("Cache hits"),
                                customerCacheMiss.getData().getDifference().integrate(reporter.getSmooth()).setValueLabel("# per sec").setName("Cache misses")
            );

            // The coupon and replenish series use renderLine rather than renderDots.
            reporter.renderLine("", getFileName(name + "-specificCoupon"),
                                specificCouponIssued.getData().getDifference().integrate(reporter.getSmooth()).setValueLabel("# per sec").setName("Issued"),
                                specificCouponApplied.getData().getDifference().integrate(reporter.getSmooth()).setValueLabel("# per sec").setName("Applied"),
                                specificCouponExpired.getData().getDifference().integrate(reporter.getSmooth()).setValueLabel("# per sec").setName("Expired")
            );

            reporter.renderLine("", getFileName(name + "-genericCoupon"),
                                genericCouponIssued.getData().getDifference().integrate(reporter.getSmooth()).setValueLabel("# per sec").setName("Issued"),
                                genericCouponApplied.getData().getDifference().integrate(reporter.getSmooth()).setValueLabel("# per sec").setName("Applied"),
                                genericCouponExpired.getData().getDifference().integrate(reporter.getSmooth()).setValueLabel("# per sec").setName("Expired")
            );

            reporter.renderLine("", getFileName(name + "-replenish"),
                                replenishStarted.getData().getDifference().integrate(reporter.getSmooth()).setValueLabel("# per sec").setName("Replenish Started"),
                                replenishCompleted.getData().getDifference().integrate(reporter.getSmooth()).setValueLabel("# per sec").setName("Replenish Completed")
            );
        }
    }

    /**
     * Draws one invoice chart for an SP executor name from three attributes collected in a single
     * pass.
     */
    public class RenderSP extends AbstractReporterTask {


        private static final long serialVersionUID = 6017844567992353872L;
        private final String name;

        public RenderSP(Reporter reporter, String name) {
            super(reporter, "SP specific data: " + name);
            this.name = name;
        }

        @Override
        public void innerCompute() {

            RegexpVisitor outstanding = new RegexpVisitor(attrs, "(.*)" + name + ".invoices.outstanding");
            RegexpVisitor submitted = new RegexpVisitor(attrs, "(.*)" + name + ".invoices.submitted");
            RegexpVisitor processed = new RegexpVisitor(attrs, "(.*)" + name + ".invoices.processed");

            data.runPass(outstanding, submitted, processed);

            // Outstanding is smoothed directly, while processed and submitted go through
            // getDifference first; all three share one chart named after the executor plus
            // "-invoices".
            reporter.renderDots("", getFileName(name + "-invoices"),
                                outstanding.getData().integrate(reporter.getSmooth()).setValueLabel("# per sec").setName("Outstanding"),
                                processed.getData().getDifference().integrate(reporter.getSmooth()).setValueLabel("# per sec").setName("Processed"),
                                submitted.getData().getDifference().integrate(reporter.getSmooth()).setValueLabel("# per sec").setName("Submitted")
            );
        }
    }

    /**
     * Draws seven charts for an HQ executor name: customer credit, five outstanding-storage counts
     * and the two product-review sizes.
     */
    public class RenderHQ extends AbstractReporterTask {
        private static final long serialVersionUID = 1079782966858927682L;
        private final String name;

        public RenderHQ(Reporter reporter, String name) {
            super(reporter, "HQ specific data: " + name);
            this.name = name;
        }

        @Override
        public void innerCompute() {


            RegexpVisitor installment = new RegexpVisitor(attrs, "(.*)" + name + ".storage.installmentPurchases.outstanding");
            RegexpVisitor invoices = new RegexpVisitor(attrs, "(.*)" + name + ".storage.invoices.outstanding");
            RegexpVisitor receipts = new RegexpVisitor(attrs, "(.*)" + name + ".storage.receipts.outstanding");
            RegexpVisitor shippingOrders = new RegexpVisitor(attrs, "(.*)" + name + ".storage.shippingOrders.outstanding");
            RegexpVisitor instorePickups = new RegexpVisitor(attrs, "(.*)" + name + ".storage.instorePickups.outstanding");
            RegexpVisitor productReviewBarcodes = new RegexpVisitor(attrs, "(.*)" + name + ".storage.productReview.barcodesToScore.size");
            RegexpVisitor productReviewScores = new RegexpVisitor(attrs, "(.*)" + name + ".storage.productReview.scoreToBarcodes.size");

            RegexpVisitor customersCredit = new RegexpVisitor(attrs, "(.*)" + name + ".customers.credit");

            // Eight visitors run in one pass. The argument order differs from the chart order
            // below, which does not matter because each visitor is read through its own variable.
            data.runPass(customersCredit, installment, instorePickups, invoices, receipts, shippingOrders, productReviewBarcodes, productReviewScores);

            // Every series here is smoothed without getDifference and labelled with a plain "#".
            reporter.renderDots("", getFileName(name + "-customers-credit"),
                                customersCredit.getData().integrate(reporter.getSmooth()).setValueLabel("#").setName("Customers credit")
            );

            reporter.renderDots("", getFileName(name + "-installment"),
                                installment.getData().integrate(reporter.getSmooth()).setValueLabel("#").setName("Outstanding installments")
            );

            reporter.renderDots("", getFileName(name + "-invoices"),
                                invoices.getData().integrate(reporter.getSmooth()).setValueLabel("#").setName("Outstanding invoices")
            );

            reporter.renderDots("", getFileName(name + "-receipts"),
                                receipts.getData().integrate(reporter.getSmooth()).setValueLabel("#").setName("Outstanding receipts")
            );

            reporter.renderDots("", getFileName(name + "-shippingOrders"),
                                shippingOrders.getData().integrate(reporter.getSmooth()).setValueLabel("#").setName("Outstanding shipping orders")
            );

            reporter.renderDots("", getFileName(name + "-instorePickups"),
                                instorePickups.getData().integrate(reporter.getSmooth()).setValueLabel("#").setName("Outstanding instore pickups")
            );

            reporter.renderDots("", getFileName(name + "-productReview"),
                                productReviewBarcodes.getData().integrate(reporter.getSmooth()).setValueLabel("#").setName("Product review barcodes"),
                                productReviewScores.getData().integrate(reporter.getSmooth()).setValueLabel("#").setName("Product review scores")
            );
        }
    }
}
