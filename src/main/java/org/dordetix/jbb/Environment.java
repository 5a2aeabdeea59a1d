package org.dordetix.jbb;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import org.dordetix.jbb.core.ComplianceTest;
import org.dordetix.jbb.util.ReflectionUtils;

/**
 * Steps the launcher takes around a workload run: preparing the environment, validating the kit and
 * running the compliance tests.
 */
public final class Environment {

    /**
     * Class path resources a run and its report load.
     */
    private static final String[] KIT_RESOURCES = {
        "/specjbb2015.css", "/basic.vm", "/properties.vm", "/extended.vm", "/advanced.vm", "/advancedFJ.vm",
        "/hq.vm", "/sm.vm", "/sp.vm", "/icLink.vm", "/transaction.vm", "/test.desc", "/hw.desc", "/hw.conf.desc",
        "/other.desc", "/os.desc", "/os.conf.desc", "/jvm.desc", "/jvm.conf.desc",
    };

    /**
     * Files read relative to the working directory.
     */
    private static final String[] KIT_FILES = {
        "config/template-C.raw", "config/template-M.raw", "config/template-D.raw",
    };

    private Environment() {
    }

    /**
     * Nothing has to be set up before the kit validation and the tests.
     */
    public static void prepare() {
    }

    /**
     * Reports on the kit that is running. The kit ships no reference list to check its files against,
     * so this reports where the code runs from and which of the resources a run needs are present.
     *
     * @param doKitValidation false when validation was turned off by the user (-ikv)
     * @param printResult     whether to print what was found
     */
    public static void performKitValidation(boolean doKitValidation, boolean printResult) {
        if (!doKitValidation) {
            System.out.println("Kit validation is skipped (-ikv); the run is not compliant.");
            System.out.println();
            return;
        }
        // With printing off nothing is checked at all, since the printout is the only result of
        // the check.
        if (!printResult) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String res : KIT_RESOURCES) {
            // The leading slash makes the lookup absolute from the class path root; it is stripped
            // again for the report.
            if (Environment.class.getResource(res) == null) {
                missing.add(res.substring(1));
            }
        }
        // These paths resolve against the working directory, so launching from another directory
        // reports them as missing.
        for (String file : KIT_FILES) {
            if (!new File(file).isFile()) {
                missing.add(file);
            }
        }
        System.out.println("Kit validation: code loaded from " + codeLocation() + ".");
        System.out.println("Kit validation: no reference checksums ship with the kit, so file integrity is not checked.");
        System.out.println(missing.isEmpty()
                ? "Kit validation: all " + (KIT_RESOURCES.length + KIT_FILES.length) + " resources and files a run needs are present."
                : "Kit validation: missing " + missing.size() + " resources or files a run needs: " + missing);
        System.out.println();
    }

    private static String codeLocation() {
        try {
            // getCodeSource() can return null, which surfaces here as a NullPointerException;
            // toURI() fails on a URL that is not a valid URI.
            return new File(Environment.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        } catch (URISyntaxException | SecurityException | NullPointerException e) {
            return "an unknown location";
        }
    }

    /**
     * Runs every class marked {@link ComplianceTest} with JUnit and prints what passed and what failed.
     *
     * @param enabled false to do nothing
     */
    @SuppressWarnings("rawtypes")
    public static void runTests(boolean enabled) {
        if (!enabled) {
            return;
        }
        // Each class runs in its own JUnitCore. With no annotated classes found, the summary reads
        // 0 run, 0 failed and all passed.
        List<Class> classes = ReflectionUtils.findAllClassesAnnotatedWith(ComplianceTest.class);
        System.out.println("Running " + classes.size() + " compliance test classes...");
        int failedClasses = 0;
        int run = 0;
        int failed = 0;
        for (Class klass : classes) {
            Result result = new JUnitCore().run(klass);
            run += result.getRunCount();
            failed += result.getFailureCount();
            System.out.println("  " + klass.getName() + ": " + (result.wasSuccessful() ? "PASSED" : "FAILED")
                    + " (" + result.getRunCount() + " run, " + result.getFailureCount() + " failed, "
                    + result.getIgnoreCount() + " ignored)");
            for (Failure failure : result.getFailures()) {
                System.out.println("    " + failure.getTestHeader() + ": " + failure.getMessage());
            }
            // Ignored tests are reported, but they never make a class count as failed.
            if (!result.wasSuccessful()) {
                failedClasses++;
            }
        }
        System.out.println("Compliance tests: " + run + " run, " + failed + " failed"
                + (failedClasses == 0 ? "; all passed." : " in " + failedClasses + " classes."));
        System.out.println();
    }
}
