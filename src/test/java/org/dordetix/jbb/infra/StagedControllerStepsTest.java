/*
 * Runs the staged controller's whole scenario with iterations, restarts, reconfiguration,
 * validation and profile switches overridden, so that only the IRs it asks for are observed. The
 * anonymous subclass records the IR of each warm-up iteration and each validation iteration in two
 * lists. The test then compares those lists with the steps expected for a preset high bound of
 * 1000. Properties set on the shared JbbProperties instance are cleared after the test.
 */
package org.dordetix.jbb.infra;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import org.dordetix.jbb.core.probe.ProfileMode;
import org.dordetix.jbb.infra.validation.ValidationLevel;
import org.dordetix.jbb.infra.validation.ValidationReport;
import org.dordetix.jbb.util.JbbProperties;

/**
 * The staged controller's scenario on a preset high bound, with each iteration recorded instead of
 * run: the default ten ramp-up steps stay below the target IR, and the default validation levels
 * end at 100% of max-jOPS.
 */
public class StagedControllerStepsTest {

    /**
     * Receives the run's data files through specjbb.run.datafile.dir, so the scenario writes only
     * inside the temporary folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void resetProperties() {
        // JbbProperties is a shared instance, and without the reset the preset IR and data
        // directory would carry over into later tests.
        JbbProperties.reset();
    }

    @Test
    public void defaultRampupAndValidationStepsStayWithinTheTargetIR() throws Exception {
        JbbProperties props = JbbProperties.getInstance();
        props.setPropValue("specjbb.run.datafile.dir", tmp.getRoot().getPath());
        // With the bound preset to 1000, the expected steps are multiples of 100: warm-up runs
        // from 0 to 900 and validation from 0 to 1000.
        props.setPropValue("specjbb.controller.preset.ir", "1000");
        final List<Integer> warmup = new ArrayList<>();
        final List<Integer> validation = new ArrayList<>();
        // The three flags are passed as given; the methods overridden below return fixed values or
        // do nothing, so the scenario runs inside the test.
        StagedController controller = new StagedController(false, false, false) {
            @Override
            protected IterationStatus runIteration(IterationParams params) {
                if (params.getLabel() == IterationLabel.WARMUP) {
                    warmup.add(params.getIR());
                } else if (params.getLabel() == IterationLabel.VALIDATION) {
                    validation.add(params.getIR());
                }
                // Not ok, so the ramp-up leaves no base for a snapshot ramp.
                return new IterationStatus(params.getLabel(), params.getIR(), 1, 0.05f, null) {
                    @Override
                    public boolean isOk() {
                        return false;
                    }
                };
            }

            @Override
            protected void runRestart() {
            }

            @Override
            protected void doReconfigure(int ir) {
            }

            @Override
            protected ValidationReport doValidation(ValidationLevel label, boolean isQuiescenceRequired) {
                // A null report is returned for every validation level, and the scenario still
                // reaches the assertions below.
                return null;
            }

            @Override
            protected void setGlobalProfileMode(ProfileMode mode) {
            }
        };
        // Runs synchronously; when it returns, both lists hold each IR the scenario asked for, in
        // the order it asked.
        controller.runScenario();

        // Ten warm-up steps of 100 starting at 0, so the top one, 900, stays below the preset
        // 1000.
        assertEquals(Arrays.asList(0, 100, 200, 300, 400, 500, 600, 700, 800, 900), warmup);
        // Validation adds an eleventh step at the full preset IR of 1000.
        assertEquals(Arrays.asList(0, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000), validation);
    }
}
