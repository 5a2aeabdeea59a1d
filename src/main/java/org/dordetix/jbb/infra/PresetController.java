/*
 * Runs the benchmark at one fixed IR, read from JbbProperties, for a set time. runScenario first
 * reconfigures and ramps up at that IR, then repeats preset iterations until the stopwatch passes
 * the duration, printing progress and status after each one. Afterwards it runs correctness
 * validation unless skipValidation is set, and lastly one intrusive profiling iteration if
 * profiling was not already intrusive. It relies on state and helpers inherited from
 * AbstractController, such as runDataWriter, useTimeServer and the iteration methods.
 */
package org.dordetix.jbb.infra;

import java.io.IOException;

import org.dordetix.jbb.core.probe.ProfileMode;
import org.dordetix.jbb.core.time.StopWatch;
import org.dordetix.jbb.core.time.TimeFactory;
import org.dordetix.jbb.infra.validation.ValidationLevel;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Implements preset scenario mode, in which a user pre-set IR is run for
 * a user defined duration.
 */
public class PresetController extends AbstractController {

    private final int ir;
    private final long  durationMsecs;

    /**
     * Constructs new instance of this controller
     * @throws java.io.IOException
     */
    public PresetController() throws IOException {
        // Both values are read once here, so the scenario uses the properties as they stood at
        // construction.
        this.ir = JbbProperties.getInstance().getControllerPresetIR();
        this.durationMsecs = JbbProperties.getInstance().getControllerPresetIRDuration();
    }

    @Override
    protected void runScenario() throws ControllerException, InterruptedException {
        // Each preset iteration asks for a steady phase between 30000 and 60000 msec.
        final int PHASE_DURATION_MSEC = 30000;

        Screen.println("Running steady on IR = " + ir + " for " + durationMsecs + " msecs");
        logger.info("Preset controller, running on IR = " + ir + " for " + durationMsecs + " msecs");
        doReconfigure(ir);
        Screen.println("Ramping up");
        doRampup(ir, IterationLabel.WARMUP, true);
        Screen.println("Ramping up completed!");
        Screen.println();
        StopWatch watch = TimeFactory.getStopwatch();
        boolean changeIR = true;
        runDataWriter.writeMark("presetIR", String.valueOf(ir));
        watch.start();
        // Elapsed time is checked only before an iteration starts, so the last iteration may run
        // past durationMsecs.
        while (watch.getElapsedMsecs() < durationMsecs) {
            // Integer percent of elapsed time; 15000 of 60000 msec prints "(25%) ".
            Screen.print(String.format("(%2d%%) ", watch.getElapsedMsecs()*100 / durationMsecs));
            IterationStatus status = runIteration(IterationParams.get().label(IterationLabel.PRESET).ir(ir).autoConfigure(false).minSteadyDuration(PHASE_DURATION_MSEC).maxSteadyDuration(PHASE_DURATION_MSEC*2).changeIR(changeIR));
            Screen.println(status.longToString());
            if (useTimeServer){
                Screen.println(timeCheckTask.toString());
            }
            // The first iteration changes IR; later ones ask for it again only after the previous
            // iteration failed.
            changeIR = status.isFailed();
        }

        if (!skipValidation){
            doValidation(ValidationLevel.CORRECTNESS, true);
        }

        // Switches the global mode to intrusive for one extra PROFILE iteration at the same IR,
        // with durations from JbbProperties; this is skipped when the mode is already intrusive.
        if (profilingMode != ProfileMode.INTRUSIVE){
            Screen.println();
            Screen.print("Profiling");
            setGlobalProfileMode(ProfileMode.INTRUSIVE);
            runIteration(IterationParams.get().label(IterationLabel.PROFILE).ir(ir).autoConfigure(false).minSteadyDuration(JbbProperties.getInstance().getProfileMinDuration()).maxSteadyDuration(JbbProperties.getInstance().getProfileMaxDuration()));
            Screen.println(" OK");
        }



    }
}
