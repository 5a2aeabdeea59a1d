/*
 * Builds a benchmark run report: generate loads a raw result template, then runs a fork-join graph
 * of reporter tasks over the run data, and only after every task finishes does it merge the
 * collected Velocity templates into HTML and text pages and store the raw result. The Reporter
 * instance holds every option and policy limit passed to its constructor, and tasks read them
 * through getters. Tasks and templates share one concurrent VelocityContext and one Resources
 * registry that maps output file names to paths, so pages can turn names into relative links.
 * Charts go through render, which writes an image, registers it, and can also write a text data
 * file. info and recompress are separate entry points that summarize or recompress the binary log
 * without building a report.
 */
package org.dordetix.jbb.reporter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.JdkLogChute;
import org.jfree.chart.JFreeChart;
import org.dordetix.jbb.Launcher;
import org.dordetix.jbb.core.collections.HashMultiSet;
import org.dordetix.jbb.core.collections.MultiSet;
import org.dordetix.jbb.core.time.StopWatch;
import org.dordetix.jbb.core.time.TimeFactory;
import org.dordetix.jbb.infra.IterationLabel;
import org.dordetix.jbb.infra.rtprocess.ResponseTimeProcessType;
import org.dordetix.jbb.infra.rtprocess.ResponseTimeProcessor;
import org.dordetix.jbb.infra.rtprocess.ResponseTimeProcessorFactory;
import org.dordetix.jbb.infra.txinjector.BusinessRequestName;
import org.dordetix.jbb.reporter.tasks.AbstractReporterTask;
import org.dordetix.jbb.reporter.tasks.BuildReportTask;
import org.dordetix.jbb.reporter.tasks.BuildTRTTask;
import org.dordetix.jbb.reporter.tasks.BuildTransactionTask;
import org.dordetix.jbb.reporter.tasks.CompressorTask;
import org.dordetix.jbb.reporter.tasks.IRPRAccuracyTask;
import org.dordetix.jbb.reporter.tasks.IRPRTask;
import org.dordetix.jbb.reporter.tasks.InterconnectStatisticsTask;
import org.dordetix.jbb.reporter.tasks.LockStatisticsTask;
import org.dordetix.jbb.reporter.tasks.LogRecordsDumpTask;
import org.dordetix.jbb.reporter.tasks.MetricsComputeTask;
import org.dordetix.jbb.reporter.tasks.ParseAgentNames;
import org.dordetix.jbb.reporter.tasks.ParseAttributes;
import org.dordetix.jbb.reporter.tasks.ParseBatchExecutorNames;
import org.dordetix.jbb.reporter.tasks.ParseExecutorNames;
import org.dordetix.jbb.reporter.tasks.ParseTxNamesTask;
import org.dordetix.jbb.reporter.tasks.PreReadDataTask;
import org.dordetix.jbb.reporter.tasks.PresetTask;
import org.dordetix.jbb.reporter.tasks.PrintLogTask;
import org.dordetix.jbb.reporter.tasks.PropertiesProcessTask;
import org.dordetix.jbb.reporter.tasks.ReadColumnNamesTask;
import org.dordetix.jbb.reporter.tasks.RenderAllowedFailures;
import org.dordetix.jbb.reporter.tasks.RenderConnectivityTask;
import org.dordetix.jbb.reporter.tasks.RenderDetailedExecutorsTask;
import org.dordetix.jbb.reporter.tasks.RenderDetailedTransaction;
import org.dordetix.jbb.reporter.tasks.RenderGetPerfDelay;
import org.dordetix.jbb.reporter.tasks.RenderRTTask;
import org.dordetix.jbb.reporter.tasks.RenderSpecificTask;
import org.dordetix.jbb.reporter.tasks.RenderSummaryExecutorsTask;
import org.dordetix.jbb.reporter.tasks.RenderTotalTransactionsTask;
import org.dordetix.jbb.reporter.tasks.RequestMixTask;
import org.dordetix.jbb.reporter.tasks.RequestMixValidation;
import org.dordetix.jbb.reporter.tasks.RunStatusTask;
import org.dordetix.jbb.reporter.tasks.TimeCheckTask;
import org.dordetix.jbb.reporter.tasks.TimedriftTask;
import org.dordetix.jbb.reporter.tasks.ValidationTask;
import org.dordetix.jbb.util.JbbProperties;

public class Reporter {
    
    /**
     * Response-time thresholds in microseconds, kept sorted and without duplicates by the TreeSet;
     * the constructor adds the critical-IR targets, so a target of 30000 would appear between
     * 25000 and 50000.
     */
    private final Set<Integer> targetUsecs = new TreeSet<>(Arrays.asList(500, 1000, 5000, 10000,
            25000, 50000, 75000, 100000, 200000, 500000, 1000000));
    /**
     * The repeated 99 is stored once by the set, so it starts with six levels; the constructor may
     * add the critical-IR percentile as a seventh.
     */
    private final Set<Integer> targetPercentiles = new TreeSet<>(Arrays.asList(10, 50, 90, 95, 99, 99, 100));
    /**
     * Public constant holding three purchase request names; EnumSet iterates them in enum
     * declaration order.
     */
    public static final EnumSet<BusinessRequestName> CRITICAL_IR_WITH = EnumSet.of(
            BusinessRequestName.INSTORE_PURCHASE,
            BusinessRequestName.INSTALLMENT_PURCHASE,
            BusinessRequestName.ONLINE_PURCHASE);
    private final int threads;
    private final String source;
    private final String target;
    private final String baseFileName;
    private final int level;
    private final int smooth;
    private final String imageFormat;
    private final int imageWidth;
    private final int imageHeight;
    /**
     * Sorted copy of the caller's list, so getCriticalIRtarget returns ascending values and later
     * changes to the caller's list do not show here.
     */
    private final List<Integer> criticalIRtarget;
    private final int criticalIRperc;
    private final int bootIters;
    private final int subsampleLimit;
    private final int recompressLevel;
    private final boolean doStreaming;
    private final boolean verbose;
    private final boolean defaultProps;
    private final String rawTemplate;
    private final ResponseTimeProcessor rtProcessor;
    /**
     * The type is kept next to the processor the factory built from it, so tasks can ask for
     * either.
     */
    private final ResponseTimeProcessType rtProcessorType;
    //Policies
    private final double probesRatioHardLimit;
    private final double probesRatioSoftLimit;
    private final double probesRatioSoftLimitPercent;
    private final double getPerfDelayLimit;
    private final int getPerfDelayLimitExceptions;
    private final double getPerfDelayHardLimit;
    private final boolean isPublication;
    private final boolean isData4image;
    private final double requestMixMainTxPercent;
    private final double requestMixAccuracyMainTx;
    private final double requestMixAccuracyOtherTx;
    private final double requestMixPercentIgnore;
    private final int requestMixValidationStart;
    /**
     * Run category worked out from a file name in the constructor; generate uses it to choose the
     * default raw template.
     */
    private final Launcher.RunCategory categoryFromSource;
    private final boolean compressedbinaryLog;
    private final double nonCriticalFailuresPercent;
    private final int timeOffsetLimit;
    private final int timeOffsetLimitExceptions;
    private final int timeOffsetHardLimit;
    private final int timeOffsetVariation;
    /**
     * Console writer with auto-flush, shared by the reporter, its tasks and Resources for progress
     * and error lines.
     */
    private final PrintWriter pw;
    /**
     * Root Velocity context backed by a ConcurrentHashMap so tasks running in parallel can put
     * values into it; every RenderTemplateTask chains a child context to it.
     */
    private final VelocityContext context;
    /**
     * Root registry of produced files, with the target directory as base for relative links.
     */
    private final Resources resources;
    
    /**
     * Helper that writes a chart's data as text; render uses it when text data is requested.
     */
    private final ChartToCSV chartToCSV;
    

    /**
     * Sum of the elapsed times reported through notifyFinish; compared with wall-clock time it
     * gives the parallelism printed by generate.
     */
    private final AtomicLong userTimeElapsed = new AtomicLong();
    /**
     * Set by generate before the pool starts and read through getResult; volatile so the value
     * written by the calling thread is visible to pool threads.
     */
    private volatile RawResult result;

    /**
     * Copies all options into final fields, then derives the extra sets and objects. Resources and
     * ChartToCSV receive this before the constructor ends; Resources only stores the reference.
     */
    public Reporter(int threads, String source, String target, String baseFileName,
            int level, int smooth,
            String imageFormat, int imageWidth, int imageHeight, List<Integer> criticalIRtarget, int criticalIRperc,
            int bootIters, int subsampleLimit, int recompressLevel, boolean doStreaming,
            ResponseTimeProcessType rtProcessorType, boolean isVerbose, String rawTemplate, boolean defaultProps,
            double probesRatioHardLimit, double probesRatioSoftLimit, double probesRatioSoftLimitPercent,
            double getPerfDelayLimit, int getPerfDelayLimitExceptions, double getPerfDelayHardLimit, 
            boolean isPublication, boolean isData4image, double requestMixMainTxPercent, double requestMixAccuracyMainTx,
            double requestMixAccuracyOtherTx, double requestMixPercentIgnore, int requestMixValidationStart, 
            boolean compressedbinaryLog, double nonCriticalFailuresPercent, int timeOffsetLimit, int timeOffsetLimitExceptions,
            int timeOffsetHardLimit, int timeOffsetVariation) {
        this.threads = threads;
        this.source = source;
        this.target = target;
        this.baseFileName = baseFileName;
        this.level = level;
        this.smooth = smooth;
        this.imageFormat = imageFormat;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // Copy, then sort: for example [50000, 10000] becomes [10000, 50000], and the caller's
        // list is left as it was.
        this.criticalIRtarget = new ArrayList<>(criticalIRtarget);
        Collections.sort(this.criticalIRtarget);
        this.criticalIRperc = criticalIRperc;
        this.probesRatioHardLimit = probesRatioHardLimit;
        this.probesRatioSoftLimit = probesRatioSoftLimit;
        this.probesRatioSoftLimitPercent = probesRatioSoftLimitPercent;
        this.getPerfDelayLimit = getPerfDelayLimit;
        this.getPerfDelayLimitExceptions = getPerfDelayLimitExceptions;
        this.getPerfDelayHardLimit = getPerfDelayHardLimit;
        this.bootIters = bootIters;
        this.subsampleLimit = subsampleLimit;
        this.recompressLevel = recompressLevel;
        this.doStreaming = doStreaming;
        this.verbose = isVerbose;
        this.defaultProps = defaultProps;
        this.rawTemplate = rawTemplate;
        // Auto-flush is on, so println and printf output appears at once even while many tasks
        // write to it.
        this.pw = new PrintWriter(System.out, true);
        // Values put here by tasks during the run are what the page templates see when they are
        // merged at the end.
        this.context = new VelocityContext(new ConcurrentHashMap<>());
        this.rtProcessorType = rtProcessorType;
        // The factory picks the processor for the given type once; all tasks share this instance
        // through getRTprocessor.
        this.rtProcessor = ResponseTimeProcessorFactory.getProcessor(rtProcessorType);
        this.isPublication = isPublication;
        this.isData4image = isData4image;
        this.requestMixMainTxPercent = requestMixMainTxPercent;
        this.requestMixAccuracyMainTx = requestMixAccuracyMainTx;
        this.requestMixAccuracyOtherTx = requestMixAccuracyOtherTx;
        this.requestMixPercentIgnore = requestMixPercentIgnore;
        this.requestMixValidationStart = requestMixValidationStart;
        this.nonCriticalFailuresPercent = nonCriticalFailuresPercent;
        this.timeOffsetLimit = timeOffsetLimit;
        this.timeOffsetLimitExceptions = timeOffsetLimitExceptions;
        this.timeOffsetHardLimit = timeOffsetHardLimit;
        this.timeOffsetVariation = timeOffsetVariation;
        // make sure that the critical-ir-percentile is in the list of percentiles to be computed:
        if (!targetPercentiles.contains(criticalIRperc)) {
            targetPercentiles.add(criticalIRperc);
        }
        // Critical-IR targets are also added to the response-time thresholds, so the curve is
        // computed at exactly those points.
        targetUsecs.addAll(criticalIRtarget);
        // The root registry's base path is the target directory, so getRef and getLink on it give
        // paths relative to target.
        resources = new Resources(this, target);
        chartToCSV = new ChartToCSV(this);
        // Without a source file the category comes from the raw template's file name; otherwise it
        // comes from the run data file name.
        this.categoryFromSource = source == null ? JbbProperties.getRunCategoryFromRawTemplateFileName(rawTemplate)
                : JbbProperties.getRunCategoryFromRunDataFileName(source);//setting run category from filename
        this.compressedbinaryLog = compressedbinaryLog;
    }

    /**
     * Runs the whole report: loads the template, runs ReporterTask in a new pool and waits for it,
     * stores the filled raw result, then prints timing statistics. If the template cannot be read
     * it prints a message and returns before any task runs.
     */
    public void generate() {
        //Loading template into memory
        File templateFile = new File(rawTemplate != null ? rawTemplate :
                "config/template-" + ((categoryFromSource.isComposite()) ? Launcher.RunCategory.COMPOSITE.getShortName() : categoryFromSource.getShortName()) + ".raw");
        try {
            // result must be set before the pool starts, because tasks reach it through getResult.
            this.result = new RawResult(templateFile);
        }
        catch (IOException e) {
            pw.println("Unable to read raw template " + templateFile + ", exiting");
            return;
        }
        //Setting up fork-join env and calculating report
        pw.println("Building report...\n");
        StopWatch watch = TimeFactory.getStopwatch();
        watch.start();
        // Templates see these three values as $Utils, $Source (the base file name) and $if (the
        // image format).
        context.put("Utils", new Utils(this));
        context.put("Source", baseFileName);
        context.put("if", imageFormat);
        // Parallelism equals the threads option; the tasks invoked inside ReporterTask run in this
        // pool.
        ForkJoinPool pool = new ForkJoinPool(threads);
        // invoke blocks until ReporterTask returns, and it returns only after all tasks and all
        // template renders are done.
        pool.invoke(new ReporterTask());
        try {
            // Publication runs write the raw file next to the target directory, not inside it:
            // target out/run1/report gives out/run1/<base>.raw.
            result.store(new File(isPublication() ? new File(target).getParent() : target, baseFileName + ".raw"));//publication runs store into the parent directory
        }
        catch (IOException e) {
            // A failed store is only reported; the statistics are still printed.
            pw.println("Unable to store submission file");
        }
        //Statistics
        watch.stop();
        // Parallelism is summed task time divided by wall-clock time, e.g. 7000 / 2000 prints
        // 3.50x; a wall-clock time of 0 makes this floating-point division print Infinity or NaN.
        pw.printf("Report generation finished. Wallclock = %d msecs, real = %d msecs, parallelism = %.2fx\n",
                watch.getElapsedMsecs(),
                userTimeElapsed.get(),
                userTimeElapsed.get() * 1.0 / watch.getElapsedMsecs());
    }

    /**
     * Separate entry point that rewrites the source log with recompressLevel, without building a
     * report.
     */
    public void recompress() {
        pw.println("Recompressing binary log...\n");
        new RunDataCompressor(source, recompressLevel).recompress();
    }

    /**
     * Records one finished unit of work: prints its time and name, adds a [FAILED] tag and the
     * stack trace when t is not null, and always adds the time to the total.
     */
    public void notifyFinish(long elapsedMsecs, String name, Throwable t) {
        if (t != null) {
            pw.printf("%10d msec: [FAILED] %s\n", elapsedMsecs, name);
            t.printStackTrace(pw);
        } else {
            pw.printf("%10d msec: %s\n", elapsedMsecs, name);
        }
        // The time of failed work counts too; AtomicLong keeps concurrent additions from being
        // lost.
        userTimeElapsed.addAndGet(elapsedMsecs);
    }

    public Resources getResources() {
        return resources;
    }

    /**
     * Creates target/<path...> with any missing parents; createDirectories also succeeds when the
     * directory already exists. Returns false and prints the cause on IOException, and callers use
     * that to skip dependent output. For example, ("images", "fj") creates target/images/fj.
     */
    public synchronized boolean createResDir(String... path) {
        try {
            Files.createDirectories(Paths.get(target, path));
            return true;
        } catch (IOException ex) {
            pw.println("Cannot create dir: " + ex.getMessage());
            return false;
        }
    }

    public String getTarget() {
        return target;
    }
    
    /**
     * Prefixes the last path element with the base file name and keeps any parent part: with base
     * run1, "images/rt" gives "images/run1-rt" and "extended.html" gives "run1-extended.html".
     * Resources keys come from these prefixed names, so lookups must use the same rule.
     */
    public String getFileName(String name) {
        Path p = Paths.get(name);
        return p.resolveSibling(baseFileName + '-' + p.getFileName()).toString();
    }
    
    public int getSmooth() {
        return smooth;
    }

    public String getImageFormat() {
        return imageFormat;
    }
    
    public int getSubsampleLimit() {
        return subsampleLimit;
    }
    
    public PrintWriter getPw() {
        return pw;
    }

    /**
     * Returns the live set, not a copy; a caller that changes it changes what every later caller
     * sees.
     */
    public Set<Integer> getPercentileLevels() {
        return targetPercentiles;
    }
    
    /**
     * Returns the live sorted set of thresholds, including the critical-IR targets added by the
     * constructor.
     */
    public Set<Integer> getRTvalues() {
        return targetUsecs;
    }
    
    public VelocityContext getParentContext() {
        return context;
    }
    
    public ResponseTimeProcessor getRTprocessor() {
        return rtProcessor;
    }
    
    public boolean isVerbose(){
        return verbose;
    }
    
    public boolean isPrintDefaultPropsEnabled() {
        return defaultProps;
    }
    
    public int getBootIters() {
        return bootIters;
    }
    
    public double getProbesRatioSoftLimitPercent(){
        return probesRatioSoftLimitPercent;
    }
    
    public double getProbesRatioSoftLimit(){
        return probesRatioSoftLimit;
    }
    
    public double getProbesRatioHardLimit(){
        return probesRatioHardLimit;
    }
    
    public double getPerfDelayLimit(){
        return getPerfDelayLimit;
    }
    
    public int getPerfDelayLimitExceptions(){
        return getPerfDelayLimitExceptions;
    }
    
    public double getPerfDelayHardLimit(){
        return getPerfDelayHardLimit;
    }
    
    public boolean isPublication(){
        return isPublication;
    }
    
    public int getLevel(){
        return level;
    }
    
    public List<Integer> getCriticalIRtarget(){
        return criticalIRtarget;
    }
    
    public int getCriticalIRperc(){
        return criticalIRperc;
    }
    
    public ResponseTimeProcessType getRtProcessorType(){
        return rtProcessorType;
    }
    
    public double getRequestMixMainTxPercent(){
        return requestMixMainTxPercent;
    }
    
    public double getRequestMixAccuracyMainTx(){
        return requestMixAccuracyMainTx;
    }
    
    public double getRequestMixAccuracyOtherTx(){
        return requestMixAccuracyOtherTx;
    }
    
    public double getRequestMixPercentIgnore(){
        return requestMixPercentIgnore;
    }
    
    public int getRequestMixValidationStart() {
        return requestMixValidationStart;
    }
    
    public double getNonCriticalFailuresPercent(){
        return nonCriticalFailuresPercent;
    }
    
    public int getTimeOffsetLimit(){
        return timeOffsetLimit;
    }
    
    public int getTimeOffsetLimitExceptions() {
        return timeOffsetLimitExceptions;
    }
    
    public int getTimeOffsetHardLimit(){
        return timeOffsetHardLimit;
    }
    
    public int getTimeOffsetVariation() {
        return timeOffsetVariation;
    }
    
    public Launcher.RunCategory getCategoryFromSource() {
        return categoryFromSource;
    }
    
    /**
     * Reads the whole log once and prints, for each frame class, the number of frames and the
     * bytes they took, and for each run phase the time spent. Byte sizes come from the growth of
     * reader.readBytes between frames; phase times come from the gaps between status frames.
     */
    public void info() {
        MultiSet<String> frameCount = new HashMultiSet<>();
        MultiSet<String> frameSize = new HashMultiSet<>();
        long lastRead = 0;

        MultiSet<IterationLabel> phaseTimes = new HashMultiSet<>();

        pw.println("Summarizing binary log contents:");
        RunDataReader reader = new RunDataReader(source);
        Frame data;
        long lastTime = 0;

        while ((data = reader.getNextPoint()) != null) {
            if (data instanceof RunStatusFrame) {
                IterationLabel label = ((RunStatusFrame)data).getStatus().getLabel();
                long time = ((RunStatusFrame)data).getTime();
                // The gap ending at this status frame is charged to this frame's label; the first
                // frame is measured from 0, so its whole time stamp goes to its label.
                phaseTimes.add(label, (int)(time - lastTime));
                lastTime = time;
            }

            // Bytes read since the previous frame are charged to this frame's class, e.g. reads of
            // 1000 then 1600 give the second frame 600 bytes.
            long currentRead = reader.readBytes();
            frameCount.add(data.getClass().getSimpleName());
            frameSize.add(data.getClass().getSimpleName(), (int)(currentRead - lastRead));
            lastRead = currentRead;

            // The carriage return makes each progress update overwrite the same console line; the
            // println after the loop ends it.
            pw.printf("   %.2f%% done\r", reader.getProgress());
        }
        pw.println();
        reader.close();

        pw.println("Contents:");
        // Copying into a TreeSet prints class names in sorted order.
        for (String cl : new TreeSet<>(frameCount.elementSet())) {
            // Integer division by 1024 rounds down, so a class with 1500 bytes prints as 1 Kb.
            pw.printf("  %20s: %8d frames, %8d Kb\n", cl, frameCount.count(cl), frameSize.count(cl)/1024);
        }
        pw.println();

        pw.println("Run phases:");
        for (IterationLabel label : new TreeSet<>(phaseTimes.elementSet())) {
            // Summed milliseconds are turned into whole seconds, rounding down.
            pw.printf("  %20s: %8d sec\n", label, TimeUnit.MILLISECONDS.toSeconds(phaseTimes.count(label)));
        }
        pw.println();
        
    }
    
    public RawResult getResult(){
        return result;
    }

    /**
     * Root fork-join task: prepares directories, the stylesheet and the template engine, opens the
     * source data, builds the task list for the report level, runs all tasks, then renders all
     * collected templates.
     */
    private class ReporterTask extends RecursiveTask {

        private static final long serialVersionUID = 8652005428209455150L;

        @Override
        protected Object compute () {
            // Both directories are required; if images cannot be created, data is not attempted
            // and nothing is rendered.
            if (!createResDir("images") || !createResDir("data")) {
                return null;
            }
            // Publication runs get no stylesheet copy. Files.copy without options throws if the
            // file already exists; that is logged and the report continues.
            if (!isPublication()) {
                try {
                    Path css = Paths.get(target, "specjbb2015.css");
                    Files.copy(Reporter.class.getResourceAsStream("/specjbb2015.css"), css);
                    getResources().addResource(css.toFile());
                } catch (IOException ex) {
                    Logger.getLogger(Reporter.class.getName()).log(Level.SEVERE, "Cannot copy stylesheet", ex);
                }
            }
            //Setting up Apache Velocity
            VelocityEngine ve = new VelocityEngine();
            ve.setProperty("resource.loader", "class");
            ve.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            ve.setProperty("runtime.log.logsystem", new JdkLogChute());
            ve.init();
            //Opening InferenceData files for report
            SourceData data;
            // With no source an empty data set is used, so pages still render from the template
            // and the options alone.
            if (source == null) {
                data = new EmptySourceData();
            }
            else {
                // Streaming reads the log as it goes; otherwise the in-memory variant is used, and
                // PreReadDataTask runs before anything else in either case.
                data = doStreaming ? new StreamingSourceData(source) : new InMemorySourceData(source);
            }
            //Preloading binaryLog file into RAM (if not streaming)
            new PreReadDataTask(Reporter.this, data).fork().join();
            // A run counts as a preset run only when the data holds a presetIR mark; that switches
            // the curve and allowed-failures tasks to the PRESET phase instead of RT_CURVE.
            boolean isPresetRun = data.getMarks().get("presetIR") != null;
            // Tasks receive other task objects as constructor arguments, and all of them are
            // launched together by invokeAll below.
            List<ForkJoinTask> tasks = new ArrayList<>();
            // Synchronized because the list is passed to several tasks while they run; whatever it
            // holds once the tasks finish is rendered.
            List<RenderTemplateTask> templates = Collections.synchronizedList(new LinkedList<>());
            //Basic HTML report
            templates.add(new RenderTemplateTask(Reporter.this, Paths.get(isPublication() ? new File(target).getParent() : target,
                    baseFileName + ".html"), ve.getTemplate("basic.vm"), context));
            templates.add(new RenderTemplateTask(Reporter.this, Paths.get(target, "data", baseFileName + "-runProperties.txt"),
                    ve.getTemplate("properties.vm"), context));

            // In-place compression of the log needs both the option and an actual source file.
            if(compressedbinaryLog && source != null){
                //Compress binary log inplace with compressionLevel (recompressLevel) - asynchronous task
                tasks.add(new CompressorTask(Reporter.this, source, recompressLevel));
            }
            //Preset Phase
            if (isPresetRun) {
                tasks.add(new PresetTask(Reporter.this, data));
            }
            //Rendering Response Times Curve
            BuildTRTTask curveTask = new BuildTRTTask(Reporter.this, data,
                    isPresetRun ? IterationLabel.PRESET : IterationLabel.RT_CURVE);
            tasks.add(curveTask);
            //Build Metrics for Validation 1 -> (IR, critical-IR, etc.)
            MetricsComputeTask metricsComputeTask = new MetricsComputeTask(Reporter.this,
                    curveTask, data, criticalIRtarget, criticalIRperc);
            tasks.add(metricsComputeTask);
            //Render Attributes for calculating further report
            ParseAttributes parseAttrsTask = new ParseAttributes(Reporter.this, data);
            tasks.add(parseAttrsTask);
            //Parsing Java Agents Names
            ParseAgentNames parseAgentNames = new ParseAgentNames(Reporter.this, parseAttrsTask);
            tasks.add(parseAgentNames);
            //RenderGetPerfDelay
            RenderGetPerfDelay getPerfDelay = new RenderGetPerfDelay(Reporter.this, data, metricsComputeTask, parseAttrsTask, parseAgentNames);
            tasks.add(getPerfDelay);
            //Compute property history from start to last RunStatusFrame.Finished
            PropertiesProcessTask propertiesProcessTask = new PropertiesProcessTask(Reporter.this, data);
            tasks.add(propertiesProcessTask);
            //RequestMixTask and Validation
            RequestMixValidation requestMixValidation = new RequestMixValidation(Reporter.this, metricsComputeTask,
                    curveTask, propertiesProcessTask);
            tasks.add(requestMixValidation);
            //BuildValidationReport
            BuildReportTask buildReportTask = new BuildReportTask(Reporter.this, data, propertiesProcessTask);
            tasks.add(buildReportTask);
            // TimeCheckTask checks difference between Controller and Backend clocks
            TimeCheckTask timeData = new TimeCheckTask(Reporter.this, data, metricsComputeTask, parseAgentNames, propertiesProcessTask);
            tasks.add(timeData);

            //Statistics & Configuration phase. Level 0.
            tasks.add(new ValidationTask(Reporter.this, data));
            tasks.add(new RenderAllowedFailures(Reporter.this, data, metricsComputeTask,
                    isPresetRun ? IterationLabel.PRESET : IterationLabel.RT_CURVE));
            tasks.add(new RenderRTTask(Reporter.this, curveTask, metricsComputeTask));
            tasks.add(new LogRecordsDumpTask(Reporter.this, data));
            tasks.add(new IRPRAccuracyTask(Reporter.this, data, metricsComputeTask));

            // Levels add up: 0 gives the basic page and core tasks, 1 adds the extended page, 2
            // adds the advanced page and per-agent detail, 3 and above add transaction,
            // connectivity, lock and executor detail.
            if (getLevel() >= 1) {
                //Rendering extended report -> Level 1
                templates.add(new RenderTemplateTask(Reporter.this, Paths.get(target, getFileName("extended.html")),
                        ve.getTemplate("extended.vm"), context));
                tasks.add(new RequestMixTask(Reporter.this, data, parseAttrsTask));
                tasks.add(new IRPRTask(Reporter.this, data, parseAttrsTask));
                tasks.add(new RunStatusTask(Reporter.this, data));

                if (getLevel() >= 2) {
                    //Statistics & Configuration phase. Level 2.
                    templates.add(new RenderTemplateTask(Reporter.this, Paths.get(target, getFileName(getLevel() == 2 ? "advanced.html" : "ultimate.html")),
                            ve.getTemplate("advanced.vm"), context));

                    ReadColumnNamesTask columnNamesTask = new ReadColumnNamesTask(Reporter.this, data);
                    tasks.add(columnNamesTask);

                    // Parse executor/transaction names
                    ParseExecutorNames executorNameTreeTask = new ParseExecutorNames(Reporter.this, columnNamesTask);
                    tasks.add(executorNameTreeTask);
                    ParseTxNamesTask txNamesTask = new ParseTxNamesTask(Reporter.this, columnNamesTask);
                    tasks.add(txNamesTask);

                    //Render per-agent and aggregated timeliness
                    Template hqReport = ve.getTemplate("hq.vm");
                    Template smReport = ve.getTemplate("sm.vm");
                    Template spReport = ve.getTemplate("sp.vm");
                    tasks.add(new RenderSpecificTask(Reporter.this, data, executorNameTreeTask, parseAttrsTask,
                            hqReport, smReport, spReport, templates));
                    tasks.add(new RenderTotalTransactionsTask(Reporter.this, data, txNamesTask, parseAttrsTask));

                    //Totals
                    tasks.add(new BuildTransactionTask(Reporter.this, data,
                            executorNameTreeTask, txNamesTask, parseAttrsTask));

                    // Java topology
                    Template icLinkReport = ve.getTemplate("icLink.vm");
                    tasks.add(new InterconnectStatisticsTask(Reporter.this, icLinkReport, data, parseAttrsTask, templates));

                    //Timedrift estimation
                    tasks.add(new TimedriftTask(Reporter.this, data, parseAttrsTask, parseAgentNames));

                    tasks.add(new PrintLogTask(Reporter.this, data));
                    if (getLevel() >= 3) {
                        Template transactionReport = ve.getTemplate("transaction.vm");
                        tasks.add(new RenderDetailedTransaction(Reporter.this, transactionReport, data, parseAttrsTask, executorNameTreeTask, txNamesTask, templates));
                        tasks.add(new RenderConnectivityTask(Reporter.this, data, parseAttrsTask, context));
                        tasks.add(new LockStatisticsTask(Reporter.this, data, parseAttrsTask));

                        // Executor pages and their tasks are added only when images/fj can be
                        // created.
                        if (createResDir("images", "fj")) {
                            ParseBatchExecutorNames batchExecutorNameTreeTask = new ParseBatchExecutorNames(Reporter.this, columnNamesTask);
                            tasks.add(batchExecutorNameTreeTask);
                            tasks.add(new RenderSummaryExecutorsTask(Reporter.this, data, batchExecutorNameTreeTask, parseAttrsTask));
                            templates.add(new RenderTemplateTask(Reporter.this, Paths.get(target, "html", getFileName("advancedFJ.html")),
                                    ve.getTemplate("advancedFJ.vm"), context));
                            tasks.add(new RenderDetailedExecutorsTask(Reporter.this, data, parseAttrsTask, batchExecutorNameTreeTask));
                        }
                    }
                }
            }
            //Background processing
            ForkJoinTask.invokeAll(tasks);
            //Background page rendering
            ForkJoinTask.invokeAll(templates);
            // Data is released only after all tasks and pages are done with it.
            data.shutdown();
            return null;
        }
    }

    /**
     * Renders one template into one file. The constructor registers the output file at once, so
     * links to it resolve while other pages render. Its context is a child of the shared one:
     * lookups fall through to shared values, but its own "resources" entry stays local.
     */
    public static class RenderTemplateTask extends AbstractReporterTask {

        private static final long serialVersionUID = 6865922015158538893L;

        private final File file;
        private final Template template;
        private final VelocityContext context;

        public RenderTemplateTask(Reporter reporter, Path file, Template template, VelocityContext context) {
            super(reporter, "Render template to file " + file);
            this.file = file.toFile();
            this.template = template;
            this.context = new VelocityContext(new ConcurrentHashMap<>(), context);
            // This Resources view shares the registry map but uses the page's directory as its
            // base, so links are relative to the page: from target/html/a.html,
            // target/images/run1-x.png becomes ../images/run1-x.png.
            this.context.put("resources", new Resources(reporter.getResources(), file.getParent().toString()));
            reporter.getResources().addResource(this.file);
        }

        @Override
        protected void innerCompute() throws Throwable {
            // UTF-8 output; try-with-resources closes the file even if merging throws.
            try (PrintWriter pw = new PrintWriter(file, "UTF-8")) {
                template.merge(context, pw);
            }
        }
    }

    /**
     * Registry of produced files, keyed by bare file name and mapped to a normalized path. Views
     * made with the copying constructor share one map but each has its own base path for building
     * relative links.
     */
    public static class Resources {
        private final Reporter reporter;
        private final ConcurrentMap<String, Path> res;
        private final Path basePath;

        public Resources(Reporter reporter, String basePath) {
            this(reporter, basePath, new ConcurrentHashMap<>());
        }

        public Resources(Resources resources, String basePath) {
            this(resources.reporter, basePath, resources.res);
        }

        private Resources(Reporter reporter, String basePath, ConcurrentMap<String, Path> res) {
            this.reporter = reporter;
            this.res = res;
            // Normalizing the base keeps relativize from producing paths with stray . or ..
            // segments.
            this.basePath = Paths.get(basePath).normalize();
        }

        /**
         * The key is the file name alone, so two files with the same name in different directories
         * collide: the first one stays and an error line is printed for the second.
         */
        public void addResource(File f) {
            Path p = f.toPath().normalize();
            String key = p.getFileName().toString();
            if (res.putIfAbsent(key, p) != null) {
                //err message
                reporter.getPw().println("ERROR: resource with key " + key + " already points to " + res.get(key));
            }
        }

        /**
         * Takes the exact key without the base file name prefix, unlike getLink and the image
         * helpers.
         */
        public String getRef(String fName) {
            return basePath.relativize(res.get(fName)).toString();
        }

        /**
         * Looks up the base-prefixed name; an unknown file yields a span with class invalid
         * instead of a link.
         */
        public String getLink(String fName, String title) {
            Path p = res.get(reporter.getFileName(fName));
            if (p == null) {
                //report error message
                return "<span class='invalid'>No Resource (" + title + ")</span>";
            }
            Path rel = basePath.relativize(p);
            return "<a href='" + rel + "'>" + title + "</a>";
        }

        public String getImageLink(String fName, String alt) {
            return getImageLink(fName, alt, "", false);
        }
        
        public String getImageLink(String fName, String alt, boolean forceDataForImage) {
            return getImageLink(fName, alt, "", forceDataForImage);
        }

        public String getImageLink(String fName, String alt, String imgAttrs) {
            return getImageLink(fName, alt, imgAttrs, false);
        }
        
        /**
         * Looks up <base>-<name>.<image format>. With text data enabled globally or by the flag,
         * the image links to <base>-<name>.txt when that is registered; otherwise the image links
         * to itself.
         */
        public String getImageLink(String fName, String alt, String imgAttrs, boolean forceDataForImage) {
            String imgName = fName + "." + reporter.getImageFormat();
            Path p = res.get(reporter.getFileName(imgName));
            if (p == null) {
                //report error message
                return "<span class='invalid'>No Resource (" + reporter.getFileName(imgName) + ")</span>";
            }
            Path rel = basePath.relativize(p);
            if (reporter.isData4image || forceDataForImage) {
                String dataName = fName + ".txt";
                p = res.get(reporter.getFileName(dataName));
                if (p != null) {
                    Path dataRel = basePath.relativize(p);
                    return "<a href='" + dataRel + "'><img src='" + rel + "' alt='" + alt + "' " + imgAttrs + " ></img></a>";
                }
            }
            return "<a href='" + rel + "'><img src='" + rel + "' alt='" + alt + "' " + imgAttrs + " ></img></a>";
        }

        public String getImage(String fName, String alt) {
            return getImage(fName, alt, false);
        }

        /**
         * Without text data the result is a bare image tag; otherwise it falls back to
         * getImageLink, which wraps the image in a link to its data file.
         */
        public String getImage(String fName, String alt, boolean forceDataForImage) {
            if (!reporter.isData4image && !forceDataForImage) {
                fName = fName + "." + reporter.getImageFormat();
                Path p = res.get(reporter.getFileName(fName));
                if (p == null) {
                    //report error message
                    return "<span class='invalid'>No Resource (" + reporter.getFileName(fName) + ")</span>";
                }
                Path rel = basePath.relativize(p);
                return "<img src='" + rel + "' alt='" + alt + "' ></img>";
            }
            return getImageLink(fName, alt, forceDataForImage);
        }

        @Override
        public String toString() {
            return "Resources\n" +
                    "\tBase Path: " + basePath + "\n" +
                    "\tResources: " + res;
        }
    }

    /**
     * Keeps each timeline whose own share of the total sum is above the threshold.
     */
    public static List<Timeline> filter(List<Timeline> timelines, double viewThreshold) {
        return filter(timelines, timelines, viewThreshold);
    }

    /**
     * timelines and filterBy are used as parallel lists: element c is kept when filterBy element
     * c's share of the filterBy total is strictly above the threshold. Sums 70, 20, 10 with
     * threshold 0.15 keep the first two. A zero total makes every share NaN, so the result is
     * empty.
     */
    public static List<Timeline> filter(List<Timeline> timelines, List<Timeline> filterBy, double viewThreshold) {
        long sum = 0;
        for (Timeline timeline : filterBy) {
            sum += timeline.sum();
        }
        List<Timeline> finalTimelines = new ArrayList<>();
        for (int c = 0; c < timelines.size(); c++) {
            Timeline filter = filterBy.get(c);
            if (filter.sum() * 1.0 / sum > viewThreshold) {
                finalTimelines.add(timelines.get(c));
            }
        }
        return finalTimelines;
    }

    /**
     * Writes under target/images with the base-prefixed name; render adds the image extension.
     */
    public void renderLine(String title, String filename, Timeline... timelines) {
        JFreeChart chart = new JFreeChartLine().render(title, timelines);
        render(Paths.get(target, "images", getFileName(filename)), chart);
    }
    
    /**
     * Copies the collection into an array and uses the varargs form.
     */
    public void renderLine(String title, String filename, Collection<Timeline> timelines){
        renderLine(title, filename, timelines.toArray(new Timeline[timelines.size()]));
    }

    /**
     * Same output location as the line charts, drawn as dots.
     */
    public void renderDots(String title, String filename, Timeline... timelines) {
        JFreeChart chart = new JFreeChartDots().render(title, timelines);
        render(Paths.get(target, "images", getFileName(filename)), chart);
    }

    public void renderDots(String title, String filename, Collection<Timeline> timelines) {
        JFreeChart chart = new JFreeChartDots().render(title, timelines);
        render(Paths.get(target, "images", getFileName(filename)), chart);
    }

    /**
     * Stacked area chart; the overload with isPercent passes that flag to the chart builder.
     */
    public void renderStackedArea(String title, String filename, Collection<Timeline> timelines) {
        JFreeChart chart = new JFreeChartStackedArea().render(title, timelines);
        render(Paths.get(target, "images", getFileName(filename)), chart);
    }
    
    public void renderStackedArea(String title, String filename, Timeline... timelines) {
        renderStackedArea(title, filename, Arrays.asList(timelines));
    }

    public void renderStackedArea(String title, String filename, Collection<Timeline> timelines, boolean isPercent) {
        JFreeChart chart = new JFreeChartStackedArea().render(title, timelines, isPercent);
        render(Paths.get(target, "images", getFileName(filename)), chart);
    }

    /**
     * Same as the three-argument form, but text data is written only when the global option is on.
     */
    public void render(Path path, JFreeChart chart) {
        render(path, chart, false);
    }

    /**
     * Writes the chart as an image of the configured size and format at path plus extension and
     * registers it in Resources, so page lookups by base-prefixed name find it. A null chart
     * produces no output at all.
     */
    public void render(Path path, JFreeChart chart, boolean forceData4Image) {
        if (chart == null) {
            return;
        }
        //renders image
        try {
            // Every chart uses the same width and height from the constructor options.
            BufferedImage image = chart.createBufferedImage(imageWidth, imageHeight);
            File f = new File(path.toString() + '.' + imageFormat);
            ImageIO.write(image, imageFormat, f);
            // Registered only after a successful write, so a failed image shows as a missing
            // resource on the page.
            resources.addResource(f);
        } catch (IOException e) {
            // a failed image write is skipped silently
        }
        //renders data txt file
        if (isData4image || forceData4Image) {
            chartToCSV.writeChart(new File(path.toString() + ".txt"), chart);
        }
    }
}
