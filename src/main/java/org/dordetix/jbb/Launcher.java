/*
 * Parses the command line, picks one of eight runner modes and drives the chosen Runner through a
 * fixed sequence. First a pre-scan of the raw arguments finds the -m mode. The runner then adds
 * its own options to a jopt-simple parser and receives the parsed set, the property file and
 * system properties are applied, and preCheck validates the result. Workload runners get kit
 * validation and property-controlled tests around run(), while the reporter mode only reads a run
 * data file and writes output. When a workload runner exposes a run data file name, launch calls
 * itself with rebuilt reporter arguments, so the report is produced in the same process.
 */
package org.dordetix.jbb;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Logger;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import org.dordetix.jbb.core.comm.Interconnect;
import org.dordetix.jbb.core.comm.InterconnectFactory;
import org.dordetix.jbb.infra.BackendAgent;
import org.dordetix.jbb.infra.Controller;
import org.dordetix.jbb.infra.ControllerFactory;
import org.dordetix.jbb.infra.Screen;
import org.dordetix.jbb.infra.TimeServer;
import org.dordetix.jbb.infra.TxInjectorAgent;
import org.dordetix.jbb.infra.rtprocess.ResponseTimeProcessType;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.util.JbbProperties;
import org.dordetix.jbb.util.JbbPropertiesParser;
import org.dordetix.jbb.util.OptFormatter;
import org.dordetix.jbb.util.PropertyFormatException;
import org.dordetix.jbb.util.SpecJbbLogHandler;
import org.dordetix.jbb.util.StreamUtil;

/**
 * The launcher class for SPECjbb workloads.
 */
public class Launcher {
    /**
     * Default for -p. It is relative, so it resolves against the working directory, and the nested
     * reporter launch, which never passes -p, reads this same file again.
     */
    private static final String defaultPropsFileName = "./config/specjbb2015.props";
    /**
     * Created when the class loads, before main calls System.setOut, so it wraps the console
     * stream and not the PrintStream that main installs over it. Main, launch and ReporterRunner
     * all reset it or switch its secondary target.
     */
    public static final StreamUtil.JbbTeeStream jbbOutStream = new StreamUtil.JbbTeeStream(System.out);
    /**
     * Counterpart for System.err; in report mode its secondary copy goes to the -reporter.log
     * file.
     */
    public static final StreamUtil.JbbTeeStream jbbErrStream = new StreamUtil.JbbTeeStream(System.err);

    /**
     * Option names are held without the dash; getMode and the argument rebuilding in launch
     * prepend "-" themselves when they scan or build argument arrays.
     */
    private static final String verboseOptionName = "v";
    private static final String helpOptionName = "h";
    private static final String kitValidationOptionName = "ikv";
    private static final String modeOptionName = "m";
    private static final String propFileOptionName = "p";
    private static final String groupOptionName = "G";
    private static final String jvmOptionName = "J";
    private static final String reportLevelOptionName = "l";
    /**
     * Shared by the report option of the composite and controller runners, the reporter's own
     * option, and the forwarding code in launch, which reads it back by this name.
     */
    public static final String rawTempateOptionName = "raw";
    /**
     * Declared only by the composite and controller runners. For other modes launch sees it as
     * absent and moves on to the report step, where a null run data file name stops it.
     */
    private static final String skipReportOptionName = "skipReport";

    /**
     * Enum of valid runner types. Also contains the short runner type descriptions that get printed when the user runs the jar without specifying what to do
     */
    public static enum RunnerType {
        /**
         * Launch upper-cases the -m text and calls valueOf, so "composite_net" selects
         * COMPOSITE_NET. REPORTER.name() is also written into the argument list for the nested
         * report run.
         */
        COMPOSITE("All-in-one SPECjbb2015"),
        COMPOSITE_NET("All-in-one SPECjbb2015, local loopback network mode (NON-COMPLIANT mode)"),
        MULTICONTROLLER("Standalone SPECjbb2015 MultiJVM Controller"),
        DISTCONTROLLER("Standalone SPECjbb2015 Distributed Controller"),
        TXINJECTOR("Standalone SPECjbb2015 Transaction Injector"),
        BACKEND("Standalone SPECjbb2015 Backend"),
        REPORTER("SPECjbb2015 reporter"),
        TIMESERVER("Time Server");
        /**
         * Printed by printModeHelp and in the "Preparing to launch" line.
         */
        private final String description;

        private RunnerType(String desc) {
            this.description = desc;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Custom exception that gets thrown when the parser encounters unknown non-option arguments
     */
    public static class UnknownOptionException extends RuntimeException {
        private static final long serialVersionUID = -8718339231088501440L;

        /**
         * The message uses the collection's toString, e.g. "Unrecognized options: [extra]". Launch
         * catches it together with parse errors and prints help.
         */
        public UnknownOptionException(Collection<?> options) {
            super("Unrecognized options: " + options);
        }
    }

    /**
     * Category of the benchmark run, with its short name, display texts and compliance flag
     */
    public static enum RunCategory {
        /**
         * Each constant carries a short code, a name and a long title. Constants built with the
         * three-argument constructor are compliant, so COMPOSITE_NET is the only one passing
         * false, and NONE has an empty short name. Runner constructors, not the option parser,
         * pick the category.
         */
        COMPOSITE("C", "SPECjbb2015-Composite", "SPECjbb2015-Composite: Single JVM/Single Host"),
        COMPOSITE_NET("N", "SPECjbb2015-CompositeNet", "SPECjbb2015-CompositeNet: Single JVM/Single Host", false),
        MULTI("M", "SPECjbb2015-MultiJVM", "SPECjbb2015-MultiJVM: Multiple JVMs/Single Host"),
        DISTRIBUTED("D", "SPECjbb2015-Distributed", "SPECjbb2015-Distributed: Distributed JVMs/Single or Multi Hosts"),
        NONE("", "UNDEFINED", "UNDEFINED");

        private final String shortName;
        private final String text;
        private final String fullText;
        private final boolean compliant;

        private RunCategory(String shortName, String text, String fullText, boolean compliant) {
            this.shortName = shortName;
            this.text = text;
            this.fullText = fullText;
            this.compliant = compliant;
        }

        private RunCategory(String shortName, String text, String fullText) {
            // Delegates with compliant set to true.
            this(shortName, text, fullText, true);
        }

        public String getShortName() {
            return shortName;
        }

        public String getText() {
            return text;
        }

        public String getFullText() {
            return fullText;
        }

        public boolean isCompliant() {
            return compliant;
        }

        /**
         * True for both composite variants, including the non-compliant NET one.
         */
        public boolean isComposite() {
            return this == COMPOSITE || this == COMPOSITE_NET;
        }

        public boolean isDistributed() {
            return this == DISTRIBUTED;
        }
    }

    /**
     * Launch calls these in a fixed order: dopeOptions before parsing, setParsed right after,
     * preCheck once the property file and system properties are applied, and run after kit
     * validation. Isn't it then that isWorkload and getRunDataFileName decide on tests and the
     * automatic report.
     */
    public interface Runner {

        /**
         * Any Exception thrown here is caught by launch and shown on screen. The run still goes on
         * to interconnect shutdown, post-run tests and reporting.
         */
        public void run() throws Exception;

        /**
         * Called forst to dope the option parser, to add the options specific to this runner
         * @param parser the parser instance to be doped
         */
        public void dopeOptions(OptionParser parser);

        /**
         * Called third, after the parsed values were communicated. The com subclass can verify it's own options, etc
         */
        public void preCheck();

        /**
         * Called second, after the parse() method was called - communicates the parsed values into the runner class
         * @param set the option set resulted from the parse
         */
        public void setParsed(OptionSet set);

        /**
         * Should return if the mode is the actual benchmark run or not. The former prints the kit validation message and requires the printout of the summary.
         * @return true if this runner runs the benchmark itself, false otherwise
         */
        public boolean isWorkload();

        /**
         * Returned value indicates that the actual benchmark workload is executed. This property triggers the report generation logic
         * @return the path to the run data file, which is known only after the benchmark was executed, or null if the name isn't known
         */
        public String getRunDataFileName();
    }

    /**
     * Holds the OptionSet for subclasses and a run data file name. That name stays null unless a
     * subclass assigns it in run(), and a null name makes launch skip the automatic report.
     */
    public static abstract class AbstractRunner implements Runner {

        protected OptionSet set;
        protected String runDataFileName;

        @Override
        public void dopeOptions(OptionParser parser) {
            // default: empty
        }

        @Override
        public void run() throws Exception {
            // default: empty
        }

        @Override
        public void preCheck() {
            // default: empty
        }

        /**
         * Final, so every runner gets the parsed set through the protected field. The valueOf
         * calls in preCheck and run depend on this having been called first.
         */
        @Override
        public final void setParsed(OptionSet set) {
            this.set = set;
        }

        /**
         * Every runner here except ReporterRunner keeps this default. That turns on environment
         * preparation, kit validation and the pre- and post-run tests in launch.
         */
        @Override
        public boolean isWorkload() {
            return true;
        }

        @Override
        public String getRunDataFileName() {
            return runDataFileName;
        }

    }

    /**
     * Base for both composite modes: they accept the report-related options and require exactly
     * one backend per group.
     */
    public static abstract class AbstractCompositeRunner extends AbstractRunner {

        @Override
        public void dopeOptions(OptionParser parser) {
            // A flag only; launch reads it after run() to decide whether to skip the nested
            // reporter launch.
            parser.accepts(skipReportOptionName, "Skip report generation at the end of run");
            // Parsed here but consumed in launch, which forwards it as -l to the reporter. The
            // default 0 does not make has() true, so launch's own reportLevel also stays 0 in that
            // case.
            parser.accepts(reportLevelOptionName, "Report level (0 = bare minimum, 3 = every single thing)").withRequiredArg().describedAs("num")
                    .ofType(Integer.class).defaultsTo(0);
            parser.accepts(rawTempateOptionName, "Raw template file for report generation").withRequiredArg().describedAs("FILE").ofType(String.class);
        }

        @Override
        public void preCheck() {
            // Runs after the property file and system properties are applied, so the count
            // reflects both. Any value other than 1, e.g. 2, throws PropertyFormatException, which
            // launch turns into a message, help text and exit code 1.
            int beJVMs = JbbProperties.getInstance().getNumberOfBackendJVMs();
            if (beJVMs != 1) {
                String beJVMsPropName = "specjbb.backend.pergroup.count";
                throw new PropertyFormatException("Composite mode only runs with " + beJVMsPropName + "=1");
            }
        }
    }

    public static class CompositeRunner extends AbstractCompositeRunner {

        public CompositeRunner() {
            // The category is set at construction, which in launch happens before option parsing
            // and property loading.
            JbbProperties.getInstance().setRunCategory(RunCategory.COMPOSITE);
        }

        @Override
        public void run() throws IOException {
            // In this mode one master interconnect carries the controller and every agent link.
            Interconnect ic = InterconnectFactory.getMaster();
            Controller controller = ControllerFactory.createController();
            ic.addLink(controller);
            controller.open();
            // Read right after open and before any agent is built, so the name is already set if a
            // later step throws. Launch catches that exception and still tries to report from this
            // file.
            runDataFileName = controller.getRunDataFileName();

            List<TxInjectorAgent> txInjectors = new ArrayList<>();
            List<BackendAgent> backends = new ArrayList<>();
            // Group numbers are 1-based and each group gets its injectors and one backend, e.g.
            // two groups give "Group1" and "Group2".
            for (int gnum = 1; gnum <= JbbProperties.getInstance().getNumberOfGroups(); gnum++) {
                String groupID = "Group" + gnum;
                // With one injector the agent is named "CompositeTxInjector"; with three they
                // become "CompositeTxInjector-1" to "-3". Names repeat across groups, which differ
                // only by group ID.
                int txCount = JbbProperties.getInstance().getNumberOfTxInjectorJVMs();
                for (int txnum = 1; txnum <= txCount; txnum++) {
                    TxInjectorAgent fAgent = new TxInjectorAgent(groupID, "CompositeTxInjector" + (txCount == 1 ? "" : "-" + txnum));
                    ic.addLink(fAgent);
                    txInjectors.add(fAgent);
                }
                BackendAgent bAgent = new BackendAgent(groupID, "CompositeBackend");
                ic.addLink(bAgent);
                backends.add(bAgent);
            }

            // Every agent is linked first, then all injectors are opened before any backend.
            for (TxInjectorAgent agent : txInjectors) {
                agent.open();
            }
            for (BackendAgent agent : backends) {
                agent.open();
            }

            // Agents are waited on and closed one at a time in creation order, injectors before
            // backends. The controller is waited on last.
            for (TxInjectorAgent agent : txInjectors) {
                agent.waitFor();
                agent.close();
            }
            for (BackendAgent agent : backends) {
                agent.waitFor();
                agent.close();
            }
            controller.waitFor();
        }

    }

    /**
     * Same layout as CompositeRunner, but only the controller sits on the master interconnect.
     * Each group's injectors share one slave interconnect from InterconnectFactory, and the
     * group's backend gets a separate one.
     */
    public static class CompositeNetRunner extends AbstractCompositeRunner {

        public CompositeNetRunner() {
            // COMPOSITE_NET is the category RunCategory marks as non-compliant.
            JbbProperties.getInstance().setRunCategory(RunCategory.COMPOSITE_NET);
        }

        @Override
        public void run() throws Exception {

            Interconnect controllerIC = InterconnectFactory.getMaster();
            Controller controller = ControllerFactory.createController();
            controllerIC.addLink(controller);
            controller.open();
            runDataFileName = controller.getRunDataFileName();

            List<TxInjectorAgent> txInjectors = new ArrayList<>();
            List<BackendAgent> backends = new ArrayList<>();
            for (int gnum = 1; gnum <= JbbProperties.getInstance().getNumberOfGroups(); gnum++) {
                String groupID = "Group" + gnum;
                // A new slave interconnect is requested per group for the injectors, so two groups
                // give four slave interconnects in all, two for injectors and two for backends.
                Interconnect txIC = InterconnectFactory.getSlave();
                int txCount = JbbProperties.getInstance().getNumberOfTxInjectorJVMs();
                for (int txnum = 1; txnum <= txCount; txnum++) {
                    TxInjectorAgent fAgent = new TxInjectorAgent(groupID, "CompositeTxInjector" + (txCount == 1 ? "" : "-" + txnum));
                    txIC.addLink(fAgent);
                    txInjectors.add(fAgent);
                }

                Interconnect beIC = InterconnectFactory.getSlave();
                BackendAgent bAgent = new BackendAgent(groupID, "CompositeNetBackend");
                beIC.addLink(bAgent);
                backends.add(bAgent);
            }

            // Opening, waiting and closing follow the same order as in CompositeRunner.
            for (TxInjectorAgent agent : txInjectors) {
                agent.open();
            }
            for (BackendAgent agent : backends) {
                agent.open();
            }

            for (TxInjectorAgent agent : txInjectors) {
                agent.waitFor();
                agent.close();
            }
            for (BackendAgent agent : backends) {
                agent.waitFor();
                agent.close();
            }
            controller.waitFor();
        }

    }

    /**
     * Base for the standalone modes; it adds nothing to AbstractRunner.
     */
    public static abstract class AbstractStandaloneRunner extends AbstractRunner {
        // no special behavior
    }

    public static class ControllerRunner extends AbstractStandaloneRunner {

        /**
         * Constructs a controller runner
         * @param isDistributed true, if the run mode is distributed
         */
        public ControllerRunner(boolean isDistributed) {
            // The flag selects DISTRIBUTED or MULTI. allowSpecific is called on the properties
            // parser singleton before launch applies any property source.
            JbbProperties.getInstance().setRunCategory(isDistributed ? RunCategory.DISTRIBUTED : RunCategory.MULTI);
            JbbPropertiesParser.getInstance().allowSpecific();
        }

        @Override
        public void dopeOptions(OptionParser parser) {
            // Same three report options as the composite runners, so launch can read -skipReport,
            // -l and -raw in controller modes too.
            parser.accepts(skipReportOptionName, "Skip report generation at the end of run");
            parser.accepts(reportLevelOptionName, "Report level (0 = bare minimum, 3 = every single thing)").withRequiredArg().describedAs("num")
                    .ofType(Integer.class).defaultsTo(0);
            parser.accepts(rawTempateOptionName, "Raw template file for report generation").withRequiredArg().describedAs("FILE").ofType(String.class);
        }

        @Override
        public void run() throws Exception {
            // The controller alone sits on the master interconnect, and runDataFileName is
            // captured right after open, as in the composite runners.
            Interconnect ic = InterconnectFactory.getMaster();
            Controller controller = ControllerFactory.createController();
            ic.addLink(controller);
            controller.open();
            runDataFileName = controller.getRunDataFileName();
            controller.waitFor();
        }

    }

    /**
     * Runs a single transaction injector on a slave interconnect, identified by the required -G
     * group ID and -J JVM ID.
     */
    public static class TxInjectorRunner extends AbstractStandaloneRunner {

        private OptionSpec<String> gID;
        private OptionSpec<String> jvmID;

        @Override
        public void run() throws Exception {
            Screen.println("Initializing...");
            Interconnect ic = InterconnectFactory.getSlave();
            // Both IDs come from the parsed set. jopt-simple's required() makes parsing fail when
            // either is missing, so they are present by the time run is called.
            TxInjectorAgent agent = new TxInjectorAgent(set.valueOf(gID), set.valueOf(jvmID));
            ic.addLink(agent);
            agent.open();
            Screen.println();
            Screen.println("Initialization completed");
            agent.waitFor();
            agent.close();
        }

        @Override
        public void dopeOptions(OptionParser parser) {
            // The OptionSpec handles are kept so that preCheck and run can read the values from
            // the set later.
            gID = parser.accepts(groupOptionName, "Group ID").withRequiredArg().ofType(String.class).describedAs("alphanumeric ID").required();
            jvmID = parser.accepts(jvmOptionName, "JVM ID").withRequiredArg().ofType(String.class).describedAs("alphanumeric ID").required();
        }

        @Override
        public void preCheck() {
            // A failed isLegalID check throws PropertyFormatException, which launch reports with
            // help and exit code 1 before anything runs.
            if (!JbbPropertiesParser.isLegalID(set.valueOf(gID))) {
                throw new PropertyFormatException("Group ID should be alpha-numeric");
            }
            if (!JbbPropertiesParser.isLegalID(set.valueOf(jvmID))) {
                throw new PropertyFormatException("JVM ID should be alpha-numeric");
            }
        }

    }

    /**
     * Same option handling and checks as TxInjectorRunner, but it starts a backend agent.
     */
    public static class BackendRunner extends AbstractStandaloneRunner {

        private OptionSpec<String> distr;
        private OptionSpec<String> gID;
        private OptionSpec<String> jvmID;

        @Override
        public void run() throws Exception {
            Screen.println("Initializing...");
            Interconnect ic = InterconnectFactory.getSlave();
            BackendAgent agent = new BackendAgent(set.valueOf(gID), set.valueOf(jvmID));
            ic.addLink(agent);
            agent.open();
            Screen.println();
            Screen.println("Initialization completed");
            agent.waitFor();
            agent.close();
        }

        @Override
        public void dopeOptions(OptionParser parser) {
            gID = parser.accepts(groupOptionName, "Group ID").withRequiredArg().ofType(String.class).describedAs("alphanumeric ID").required();
            jvmID = parser.accepts(jvmOptionName, "JVM ID").withRequiredArg().ofType(String.class).describedAs("alphanumeric ID").required();
        }

        @Override
        public void preCheck() {
            if (!JbbPropertiesParser.isLegalID(set.valueOf(gID))) {
                throw new PropertyFormatException("Group ID should be alpha-numeric");
            }
            if (!JbbPropertiesParser.isLegalID(set.valueOf(jvmID))) {
                throw new PropertyFormatException("JVM ID should be alpha-numeric");
            }
        }

    }

    /**
     * Runs a time server on a slave interconnect and adds no options of its own.
     */
    public static class TimeServerRunner extends AbstractStandaloneRunner {

        @Override
        public void run() throws Exception {
            Screen.println("Initializing...");
            Interconnect ic = InterconnectFactory.getSlave();
            TimeServer timeServer = new TimeServer();
            ic.addLink(timeServer);
            timeServer.open();
            Screen.println();
            Screen.println("Initialization completed");
            timeServer.waitFor();
            timeServer.close();
        }
    }

    /**
     * Offline mode that reads a run data file or raw template and then generates, recompresses or
     * describes results. Its isWorkload is false and its run data file name stays null, so launch
     * runs no kit validation or tests and starts no nested report.
     */
    public static class ReporterRunner extends AbstractStandaloneRunner {
        /**
         * Public because launch writes "-s" followed by the run data file name when it calls
         * itself for the report.
         */
        public static final String sourceOptionName = "s";

        /**
         * The handles are created in dopeOptions and only read in run.
         */
        private OptionSpec<String> source;
        private OptionSpec<String> target;
        private OptionSpec<Integer> level;
        private OptionSpec<Integer> smooth;
        private OptionSpec<Integer> threads;
        private OptionSpec<String> imageFormat;
        private OptionSpec<Integer> imageWidth;
        private OptionSpec<Integer> imageHeight;
        private OptionSpec<Integer> criticalIRtarget;
        private OptionSpec<Integer> criticalIRpercentile;
        private OptionSpec<Integer> bootIterations;
        private OptionSpec<Integer> subsampleLimit;
        private OptionSpec<Integer> compressLevel;
        private OptionSpec<ResponseTimeProcessType> rtProcessType;
        private OptionSpec<String> rawTemplate;
        private OptionSpec<Double> probesRatioHardLimit;
        private OptionSpec<Double> probesRatioSoftLimit;
        private OptionSpec<Double> probesRatioSoftLimitPercent;

        private OptionSpec<Double> getPerfDelayLimit;
        private OptionSpec<Integer> getPerfDelayLimitExceptions;
        private OptionSpec<Double> getPerfDelayHardLimit;
        private OptionSpec<Double> requestMixMainTxPercent;
        private OptionSpec<Double> requestMixAccuracyMainTx;
        private OptionSpec<Double> requestMixAccuracyOtherTx;
        private OptionSpec<Double> requestMixPercentIgnore;
        private OptionSpec<Integer> requestMixValidationStart;
        private OptionSpec<Double> nonCriticalFailuresPercent;
        private OptionSpec<Integer> timeOffsetLimit;
        private OptionSpec<Integer> timeOffsetLimitExceptions;
        private OptionSpec<Integer> timeOffsetHardLimit;
        private OptionSpec<Integer> timeOffsetVariation;


        @Override
        public void dopeOptions(OptionParser parser) {
            // Defaults are computed when this runs. Threads uses availableProcessors of the
            // current JVM, and rtProcessType reads JbbProperties, which in launch happens before
            // the property file and system properties are applied.
            source = parser.accepts(sourceOptionName, "Source binary log file").withRequiredArg().describedAs("FILE").ofType(String.class);
            target = parser.accepts("t", "Target file/directory").withRequiredArg().describedAs("FILE/DIR").ofType(String.class).defaultsTo("result");
            level = parser.accepts(reportLevelOptionName, "Report level (0 = bare minimum, 3 = every single thing)").withRequiredArg().describedAs("num")
                    .ofType(Integer.class).defaultsTo(0);
            smooth = parser.accepts("smooth", "Smooth level, points (1 = no smoothing)").withRequiredArg().describedAs("num")
                    .ofType(Integer.class).defaultsTo(1);
            threads = parser.accepts("threads", "Threads to use").withRequiredArg().describedAs("count")
                    .ofType(Integer.class).defaultsTo(Runtime.getRuntime().availableProcessors());
            imageFormat = parser.accepts("if", "Image format").withRequiredArg().describedAs("TYPE")
                    .ofType(String.class).defaultsTo("png");
            imageWidth = parser.accepts("iw", "Image width").withRequiredArg().describedAs("px")
                    .ofType(Integer.class).defaultsTo(800);
            imageHeight = parser.accepts("ih", "Image height").withRequiredArg().describedAs("px")
                    .ofType(Integer.class).defaultsTo(400);
            // Without -cIRtarget all five values apply. Run reads them with valuesOf, so the whole
            // list reaches Reporter, while given values replace the defaults.
            criticalIRtarget = parser.accepts("cIRtarget", "critical-jOPS target").withRequiredArg().describedAs("usec")
                    .ofType(Integer.class).defaultsTo(10000, 25000, 50000, 75000, 100000);
            criticalIRpercentile = parser.accepts("cIRperc", "critical-jOPS percentile (0..100)").withRequiredArg().describedAs("percentile")
                    .ofType(Integer.class).defaultsTo(99);
            bootIterations = parser.accepts("b", "Bootstrap iterations").withRequiredArg().describedAs("times")
                    .ofType(Integer.class).defaultsTo(1);
            subsampleLimit = parser.accepts("ss", "Sub-sample limit, points").withRequiredArg().describedAs("points")
                    .ofType(Integer.class).defaultsTo(1000);
            compressLevel = parser.accepts("rlevel", "Compression level (1 = fast, 9 = best)").withRequiredArg().describedAs("points")
                    .ofType(Integer.class).defaultsTo(9);
            rtProcessType = parser.accepts("rtProcess", "Response time processing option").withRequiredArg().describedAs("type")
                    .ofType(ResponseTimeProcessType.class).defaultsTo(JbbProperties.getInstance().getResponseTimeProcessor());
            rawTemplate = parser.accepts(rawTempateOptionName, "Raw template file").withRequiredArg().describedAs("FILE").ofType(String.class);

            probesRatioHardLimit = parser.accepts("pHardLimit", "Percentile # of probes to IR for each RT curve level should be less").withRequiredArg()
                    .describedAs("%").ofType(Double.class).defaultsTo(3.0);
            probesRatioSoftLimit = parser.accepts("pSoftLimit", "Percentile # of probes to IR for each RT curve level should be less in most cases").withRequiredArg()
                    .describedAs("%").ofType(Double.class).defaultsTo(5.0);
            probesRatioSoftLimitPercent = parser.accepts("pSoftLimitPercent", "Percentile RT curve levels should be pass soft limit criteria").withRequiredArg()
                    .describedAs("%").ofType(Double.class).defaultsTo(75.0);

            getPerfDelayLimit = parser.accepts("getPerfDelayLimit", "Get perf info delay limit criteria").withRequiredArg()
                    .describedAs("msec").ofType(Double.class).defaultsTo(5000.0);
            getPerfDelayLimitExceptions = parser.accepts("getPerfDelayLimitExc", "Get perf info delay limit exceptions allowed").withRequiredArg()
                    .describedAs("points").ofType(Integer.class).defaultsTo(10);
            getPerfDelayHardLimit = parser.accepts("getPerfDelayHardLimit", "Get perf info delay hard limit criteria").withRequiredArg()
                    .describedAs("msec").ofType(Double.class).defaultsTo(60000.0);
            requestMixMainTxPercent = parser.accepts("requestMixMainTxPercent", "% of Main Tx in the mix").withRequiredArg()
                    .describedAs("%").ofType(Double.class).defaultsTo(10.0);
            requestMixAccuracyMainTx = parser.accepts("requestMixAccuracyMainTx", "Request Mix accuracy for Tx which expected % in the mix is >= 10%")
                    .withRequiredArg().describedAs("%").ofType(Double.class).defaultsTo(5.0);
            requestMixAccuracyOtherTx = parser.accepts("requestMixAccuracyOtherTx", "Request Mix accuracy for Tx which expected % in the mix is < 10%")
                    .withRequiredArg().describedAs("%").ofType(Double.class).defaultsTo(1.0);
            requestMixPercentIgnore = parser.accepts("requestMixPercentIgnore", "Request Mix percent ignore").withRequiredArg()
                    .describedAs("%").ofType(Double.class).defaultsTo(0.0);
            requestMixValidationStart = parser.accepts("requestMixValidationStart", "Request Mix validation start").withRequiredArg()
                    .describedAs("%").ofType(Integer.class).defaultsTo(10);
            nonCriticalFailuresPercent = parser.accepts("nonCriticalFailuresPercent", "Non-Critical Failures Percent").withRequiredArg()
                    .describedAs("%").ofType(Double.class).defaultsTo(0.5);
            timeOffsetLimit = parser.accepts("timeOffsetLimit", "Time offset limit criteria").withRequiredArg()
                    .describedAs("msec").ofType(Integer.class).defaultsTo(50);
            timeOffsetLimitExceptions = parser.accepts("timeOffsetLimitExceptions", "Time offset limit exceptions allowed").withRequiredArg()
                    .describedAs("msec").ofType(Integer.class).defaultsTo(10);
            timeOffsetHardLimit = parser.accepts("timeOffsetHardLimit", "Time offset hard limit criteria").withRequiredArg()
                    .describedAs("msec").ofType(Integer.class).defaultsTo(500);
            timeOffsetVariation = parser.accepts("timeOffsetVariation", "Time offset variation allowed").withRequiredArg()
                    .describedAs("msec").ofType(Integer.class).defaultsTo(100);

            // Flags without arguments; run checks them by name with set.has.
            parser.accepts("r", "Re-compress data file, saving more disk space");
            parser.accepts("c", "Create compressed binary log file enough for zero level report");
            parser.accepts("i", "Prints run information");
            parser.accepts("stream", "Enable streaming, skip loading unpacked file into memory");
            parser.accepts("defaultProps", "Show default properties settings");
            parser.accepts("publication", "Generation of FDR for publication");
            parser.accepts("data4image", "Generation raw data file for images");
        }

        @Override
        public void run() throws Exception {
            // The base name prefers the -s data file over -raw. With neither, run prints a hint
            // and returns normally, so launch still returns 0.
            String baseFileName = null;

            if (set.has(source)) {
                baseFileName = JbbProperties.getPrefixFromRunDataFileName(set.valueOf(source));
            } else if (set.has(rawTemplate)) {
                baseFileName = JbbProperties.getPrefixFromRawTemplateFileName(set.valueOf(rawTemplate));
            } else {
                Screen.println("At least one of options: " + sourceOptionName + " or " + rawTempateOptionName + " should be specified");
                return;
            }

            String resultPath;
            // Without -r the output goes to a new report location; with -r the source file itself
            // becomes the result path.
            if (!set.has("r")) {
                if (set.has("publication")) {
            	    // has(target) is false when only the default applies, so without -t the path
            	    // is "./<base>.pub", not under "result". With -t out it is "out/<base>.pub".
            	    resultPath = Paths.get(set.has(target) ? set.valueOf(target) : ".", baseFileName + ".pub").toString();
                    // do not redirect output to files, just put them on screen instead
            	    jbbErrStream.closeSecondary();
            	    jbbOutStream.closeSecondary();
                } else {
                    // create the directory
                    Path resultDir = Paths.get(set.valueOf(target), baseFileName, "report");
                    // Built from the target value, which falls back to "result", e.g.
                    // result/<base>/report. createUniqueDir gets that path and 100 * 1000 and
                    // returns the directory actually used; if it fails, the run ends here.
                    Path resultDirPath;
                    try {
                        resultDirPath = StreamUtil.createUniqueDir(resultDir, 100 * 1000);
                    } catch (IOException ex) {
                        Screen.println("Creation of report directory failed: " + ex);
                        return;
                    }

                    // create and assign the logger output files
                    Path logs = resultDirPath.resolve("logs");
                    // The logs folder is made inside the directory actually returned, and both
                    // PrintStreams autoflush so the files keep pace with the console.
                    Files.createDirectories(logs);
                    // From here on, System.out output is also copied into <base>-reporter.out and
                    // System.err output into <base>-reporter.log.
                    jbbOutStream.setSecondaryStream(new PrintStream(new FileOutputStream(logs.resolve(baseFileName + "-reporter.out").toFile()), true));
                    jbbErrStream.setSecondaryStream(new PrintStream(new FileOutputStream(logs.resolve(baseFileName + "-reporter.log").toFile()), true));

                    resultPath = resultDirPath.toString();
                }
                Screen.println("Report directory is " + resultPath);
            } else {
                // Recompression needs the data file; -raw alone is not enough.
                if (!set.has(source)) {
                    Screen.println("Option " + sourceOptionName + " should be specified for recompression");
                    return;
                }
                resultPath = set.valueOf(source);
            }

            // The argument order must match the Reporter constructor. The -v flag is read by name
            // because launch, not this runner, declares it.
            Reporter reporter = new Reporter(
                    set.valueOf(threads),
                    set.valueOf(source),
                    resultPath,
                    baseFileName,
                    set.valueOf(level),
                    set.valueOf(smooth),
                    set.valueOf(imageFormat),
                    set.valueOf(imageWidth),
                    set.valueOf(imageHeight),
                    set.valuesOf(criticalIRtarget),
                    set.valueOf(criticalIRpercentile),
                    set.valueOf(bootIterations),
                    set.valueOf(subsampleLimit),
                    set.valueOf(compressLevel),
                    set.has("stream"),
                    set.valueOf(rtProcessType),
                    set.has("v"),
                    set.valueOf(rawTemplate),
                    set.has("defaultProps"),
                    set.valueOf(probesRatioHardLimit),
                    set.valueOf(probesRatioSoftLimit),
                    set.valueOf(probesRatioSoftLimitPercent),
                    set.valueOf(getPerfDelayLimit),
                    set.valueOf(getPerfDelayLimitExceptions),
                    set.valueOf(getPerfDelayHardLimit),
                    set.has("publication"),
                    set.has("data4image"),
                    set.valueOf(requestMixMainTxPercent),
                    set.valueOf(requestMixAccuracyMainTx),
                    set.valueOf(requestMixAccuracyOtherTx),
                    set.valueOf(requestMixPercentIgnore),
                    set.valueOf(requestMixValidationStart),
                    set.has("c"),
                    set.valueOf(nonCriticalFailuresPercent),
                    set.valueOf(timeOffsetLimit),
                    set.valueOf(timeOffsetLimitExceptions),
                    set.valueOf(timeOffsetHardLimit),
                    set.valueOf(timeOffsetVariation));

            // -i takes precedence over -r, and generate runs when neither is given.
            if (set.has("i")) {
                // This is checked only after the Reporter has been built, so -i with only -raw
                // constructs it and then returns without calling info.
                if (!set.has(source)) {
                    Screen.println("Option " + sourceOptionName + " should be specified for info");
                    return;
                }
                reporter.info();
            } else if (set.has("r")) {
                reporter.recompress();
            } else {
                reporter.generate();
            }

        }

        @Override
        public boolean isWorkload() {
            return false;
        }

    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true"); // disable undesired windows.

        // Set TeeStreams as System.out/err.
        System.setOut(new PrintStream(jbbOutStream, true));
        // From here on, System.out and System.err write through the tee streams, wrapped in
        // autoflushing PrintStreams.
        System.setErr(new PrintStream(jbbErrStream, true));

        // Launch may call itself once for the report, and its return value becomes the process
        // exit code.
        int code = new Launcher().launch(args);
        // Secondary outputs, such as the reporter log files, are closed before the JVM exits.
        jbbOutStream.closeSecondary();
        jbbErrStream.closeSecondary();

        System.exit(code);
    }

    /**
     * Returns 1 for a missing or unknown mode and for parse or property errors. It returns 0 after
     * help and after a run, even when run() failed, and may call itself once with reporter
     * arguments.
     */
    public int launch(String[] args) throws Exception {

        System.out.println();
        System.out.println("SPECjbb2015 Java Business Benchmark");
        System.out.println(" (c) Standard Performance Evaluation Corporation, 2015");
        System.out.println();

        // All root logger handlers are replaced by one SpecJbbLogHandler writing to System.err,
        // which after main is the tee stream. The nested reporter call repeats this replacement.
        Logger logger = Logger.getLogger("");
        Handler[] handlers = logger.getHandlers();
        for (Handler handler : handlers) {
            logger.removeHandler(handler);
        }
        logger.addHandler(new SpecJbbLogHandler(new PrintWriter(System.err)));

        // The mode must be known before parsing, because the chosen runner adds its own options,
        // so getMode scans the raw arguments for it.
        String name = getMode(args);

        if (name == null) {
            printModeHelp();
            return 1;
        }
        RunnerType mode = null;
        Runner runner;
        try {
            // valueOf throws IllegalArgumentException for any other name, e.g. "-m foo", which
            // leads to the mode help and code 1.
            mode = RunnerType.valueOf(name.toUpperCase());
            switch (mode) {
                case DISTCONTROLLER:
                    runner = new ControllerRunner(true);
                    break;
                case MULTICONTROLLER:
                    runner = new ControllerRunner(false);
                    break;
                case TXINJECTOR:
                    runner = new TxInjectorRunner();
                    break;
                case BACKEND:
                    runner = new BackendRunner();
                    break;
                case COMPOSITE:
                    runner = new CompositeRunner();
                    break;
                case COMPOSITE_NET:
                    runner = new CompositeNetRunner();
                    break;
                case REPORTER:
                    runner = new ReporterRunner();
                    break;
                case TIMESERVER:
                    runner = new TimeServerRunner();
                    break;
                default:
                    printModeHelp();
                    return 1;
            }
        } catch (IllegalArgumentException e) {
            printModeHelp();
            return 1;
        }

        System.out.println("Preparing to launch " + mode.getDescription() + ".");
        System.out.println();

        // A fresh parser is built on each call, so the nested reporter launch sees only global and
        // reporter options.
        OptionParser parser = new OptionParser();
        parser.formatHelpWith(new OptFormatter());

        parser.accepts(verboseOptionName, "Be verbose");
        parser.accepts(helpOptionName, "Print this help");
        parser.accepts(kitValidationOptionName, "Ignore kit validation");
        // -m is declared again so the full parse accepts it; required() turns its absence into an
        // OptionException.
        parser.accepts(modeOptionName, "Runner mode").withRequiredArg().ofType(RunnerType.class).describedAs("mode").required();

        OptionSpec<String> propFile = parser.accepts(propFileOptionName, "Property file").withRequiredArg()
                .ofType(String.class).describedAs("FILE")
                .defaultsTo(defaultPropsFileName);

        // Must come before parse, or runner-specific options would be rejected as unknown.
        runner.dopeOptions(parser);

        // Parsing the options
        OptionSet set;

        boolean doKitValidation = true; // CRITICAL WORKLOAD-CONFORMANCE-PARAMETER!!!

        try {
            set = parser.parse(args);

            if (set.has(helpOptionName)) {
                parser.printHelpOn(System.out);
                return 0;
            }

            // prevent any non-option args, they shouldn't be there
            if (!set.nonOptionArguments().isEmpty()) {
                // Stray words, such as a value given to a flag, are rejected here instead of being
                // ignored.
                throw new UnknownOptionException(set.nonOptionArguments());
            }

            if (set.has(kitValidationOptionName)) {
                doKitValidation = false;
            }

            // setParsed must come before preCheck, which reads the set. The property file is
            // applied first and system properties second, both before preCheck reads
            // JbbProperties.
            runner.setParsed(set);
            // loadFromPropFile turns a missing or unreadable file into PropertyFormatException,
            // which the catch below handles.
            JbbPropertiesParser.getInstance().setProperties(loadFromPropFile(set.valueOf(propFile))); // allow the props file to set some properties
            JbbPropertiesParser.getInstance().setProperties(System.getProperties());

            runner.preCheck();

            // -ikv is recorded in JbbProperties only after every check has passed.
            JbbProperties.getInstance().setKitValidationSkipped(!doKitValidation);
        } catch (PropertyFormatException | OptionException | UnknownOptionException e ) {
            // All three kinds of failure print their message, then help for this mode, and return
            // 1 before anything runs.
            System.err.println(e.getMessage() + ", exiting");
            System.err.println();
            parser.printHelpOn(System.err);
            return 1;
        }

        // do it after parsing to make logging levels show as set in the properties
        logger.setLevel(JbbProperties.getInstance().getLogLevel());

        // Kit validation
        if (runner.isWorkload()) {
            Screen.println();

            // Workload runners only: the environment is prepared, kit validation gets the -ikv
            // outcome, and pre-run tests run when properties ask for them.
            Environment.prepare();

            Environment.performKitValidation(doKitValidation, true);

            Environment.runTests(JbbProperties.getInstance().doPreRunTesting());
        }

        //// Run
        try {
            // Exceptions from run are caught and printed; throwables that are not Exceptions still
            // propagate out of launch.
            runner.run();
        } catch (Exception e) {
            // Write the error message to the console.
            Screen.println("");
            Screen.println("Terminate the run due to the unexpected error: " + e.getMessage());
            Screen.println("");
        }

        // Called whether or not run succeeded.
        InterconnectFactory.shutdownAll();

        if (runner.isWorkload()) {
            Environment.runTests(JbbProperties.getInstance().doPostRunTesting());
        }

        // Only the composite and controller runners assign this, so it is null for injector,
        // backend, time server and reporter modes.
        String runDataFileName = runner.getRunDataFileName();
        if (!set.has(skipReportOptionName)) {
            if (runDataFileName != null) {
                int reportLevel = 0;
                // has is false when -l was not given, so reportLevel stays 0, the same as the
                // declared default.
                if (set.has(reportLevelOptionName)) {
                    try {
                        // Read by name as Object and cast to Integer.
                        reportLevel = (Integer) set.valueOf(reportLevelOptionName);
                    } catch (OptionException e) {
                        System.err.println("Could not determine report level from command line because of " + e);
                        System.err.println();
                    }
                }
                System.out.println("Generating level " + reportLevel +
                        " report from " + runDataFileName +
                        (set.has(rawTempateOptionName) ? " and raw template file " + String.valueOf(set.valueOf(rawTempateOptionName)) : ""));
                System.out.println();

                // Both tee streams are reset before the nested launch writes anything.
                jbbOutStream.reset();
                jbbErrStream.reset();

                List<String> defaultReporterOptions = new ArrayList<>();
                defaultReporterOptions.add("-" + modeOptionName);
                defaultReporterOptions.add(RunnerType.REPORTER.name());
                defaultReporterOptions.add("-" + ReporterRunner.sourceOptionName);
                defaultReporterOptions.add(runDataFileName);
                defaultReporterOptions.add("-" + reportLevelOptionName);
                defaultReporterOptions.add(String.valueOf(reportLevel));
                if (set.has(rawTempateOptionName)) {
                    defaultReporterOptions.add("-" + rawTempateOptionName);
                    defaultReporterOptions.add(String.valueOf(set.valueOf(rawTempateOptionName)));
                }
                if (set.has(verboseOptionName)) {
                    defaultReporterOptions.add("-" + verboseOptionName);
                }
                try {
                    // Recursion stops after one level because the reporter runner's run data file
                    // name is null. The nested return code is ignored and this call still returns
                    // 0.
                    launch(defaultReporterOptions.toArray(new String[defaultReporterOptions.size()]));
                } catch (OutOfMemoryError oome) {
                    // Only OutOfMemoryError is caught here; other failures from the nested launch
                    // propagate.
                    System.err.println("Not enough memory for report generation, try running with bigger heap, exiting");
                    System.err.println();
                }
            }
        } else {
            System.out.println("Skip report generation");
            System.out.println();
        }
        return 0;
    }

    /**
     * Printed to stderr for missing or unknown modes; each mode name is right-aligned in a
     * 20-character column, then its description.
     */
    private void printModeHelp() {
        PrintStream s = System.err;
        s.println("Valid -" + modeOptionName + " <mode> is required, exiting.");
        s.println();
        s.println("Valid modes are: ");
        for (RunnerType type : RunnerType.values()) {
            s.printf("%20s: %s\n", type, type.getDescription());
        }
        s.println();
        s.println("Please use -" + modeOptionName + " <mode> -" + helpOptionName + " to get mode-specific help.");
        s.println();
    }

    /**
     * Returns the String argument following -m option<br/>
     * The other command-line options cannot be examined here, as they are not accessible unless the parser parses them inot an {@link OptionSet}
     * @param args command line arguments
     * @return the mode String
     */
    private String getMode(String[] args) {
        // Only the exact token "-m" is recognised, and the token after it is taken, so "-m
        // composite" yields "composite". A later "-m" overrides an earlier one, and a trailing
        // "-m" keeps the previous value or null.
        boolean nextIsValue = false;
        String name = null;

        for (String s : args) {
            if (s.equals(("-" + modeOptionName))) {
                nextIsValue = true;
            } else if (nextIsValue) {
                name = s;
                nextIsValue = false;
            }
        }

        return name;
    }

    /**
     * Reads given property file and returns the parsed properties instance
     * @param propsFileName
     * @return the parsed properties instance
     * @throws IOException
     */
    public Properties loadFromPropFile(String propsFileName) throws IOException {
        // Try-with-resources closes both streams; an IOException from opening or reading is caught
        // below and rethrown wrapped.
        try (FileInputStream propsIn = new FileInputStream(propsFileName);
             BufferedInputStream propsBufIn = new BufferedInputStream(propsIn) ) {

            // Prints the absolute path so a relative -p value shows where it resolved.
            System.out.println("Reading property file: " + new File(propsFileName).getAbsolutePath());

            Properties loaded = new Properties();
            loaded.load(propsBufIn);

            return loaded;
        } catch (IOException e) {
            // Launch catches PropertyFormatException, so a bad path ends with a message, help and
            // exit code 1.
            throw new PropertyFormatException("Problem reading property file: " + propsFileName, e);
        }
    }
}
