/*
 * Runs a staged benchmark scenario: it finds or takes a preset high-bound injection rate (IR),
 * optionally builds a throughput/response-time curve to find max-jOPS, then runs a validation
 * sweep, descending load levels and a profiling run, each as a fraction of that max. All
 * durations, steps and starts are read once from JbbProperties in the constructor. The phases run
 * through the inherited runIteration, runRestart, doRampup, doReconfigure and doValidation. Most
 * phases are preceded by runRestart, so each one starts from drained queues, and then by
 * doReconfigure to the IR the phase is scaled from. The three constructor flags choose which
 * phases run.
 */
package org.dordetix.jbb.infra;

import java.io.IOException;

import org.dordetix.jbb.core.probe.ProfileMode;
import org.dordetix.jbb.infra.validation.ValidationLevel;
import org.dordetix.jbb.util.JbbProperties;

public class StagedController extends AbstractController {
    private final boolean searchForHBIR;
    private final boolean doRT;
    private final boolean doLL;

    private final double startLoadLevel;
    private final double stepLoadLevel;
    /**
     * Fraction of max-jOPS added per validation level, e.g. 0.1 gives eleven levels from 0% to
     * 100%.
     */
    private final double stepValidation;

    private final int durationValidationMin,
            durationValidationMax;

    private final int durationRTCurveMin,
            durationRTCurveMax;
    
    /**
     * Steady durations used when retrying a point on the RT curve before any point has been
     * counted as failed.
     */
    private final int durationRTCurveAfterFailureMin,
            durationRTCurveAfterFailureMax;

    /**
     * Settle limit for those retries; it is also the divisor that rescales the averaging window
     * percent.
     */
    private final int maxSettlingTimeAfterFailure;
    
    /**
     * Fractions of hbIR: the curve starts at startRTCurve·hbIR and climbs by stepRTCurve·hbIR per
     * point.
     */
    private final double stepRTCurve,
            startRTCurve;

    private final int durationLoadLevelMin,
            durationLoadLevelMax;

    private final int profileDurationMsecMin,
            profileDurationMsecMax;

    /**
     * searchForHBIR chooses between searching for the high bound and using the preset IR, doRT
     * enables curve building, and doLL enables load levels; every other setting comes from
     * JbbProperties.
     */
    public StagedController(boolean searchForHBIR, boolean doRT, boolean doLL)  throws IOException {
        this.searchForHBIR = searchForHBIR;
        this.doRT = doRT;
        this.doLL = doLL;
        this.startLoadLevel = JbbProperties.getInstance().getLoadLevelStart();
        this.stepLoadLevel = JbbProperties.getInstance().getLoadLevelStep();

        this.durationRTCurveMin = JbbProperties.getInstance().getRTcurvePhaseMinDuration();
        this.durationRTCurveMax = JbbProperties.getInstance().getRTcurvePhaseMaxDuration();
        
        this.durationRTCurveAfterFailureMin = JbbProperties.getInstance().getRTcurveAfterFailurePhaseMinDuration();
        this.durationRTCurveAfterFailureMax = JbbProperties.getInstance().getRTcurveAfterFailurePhaseMaxDuration();
        this.maxSettlingTimeAfterFailure = JbbProperties.getInstance().getSettleAfterFailureMaxTime();

        this.stepRTCurve = JbbProperties.getInstance().getRTcurveStep();
        this.startRTCurve = JbbProperties.getInstance().getRTCurveStart();

        this.durationLoadLevelMin = JbbProperties.getInstance().getLoadLevelPhaseMinDuration();
        this.durationLoadLevelMax = JbbProperties.getInstance().getLoadLevelPhaseMaxDuration();
        this.stepValidation = JbbProperties.getInstance().getValidationStep();

        this.durationValidationMin = JbbProperties.getInstance().getValidationPhaseMinDuration();
        this.durationValidationMax = JbbProperties.getInstance().getValidationPhaseMaxDuration();

        this.profileDurationMsecMin = JbbProperties.getInstance().getProfileMinDuration();
        this.profileDurationMsecMax = JbbProperties.getInstance().getProfileMaxDuration();
    }

    @Override
    protected void runScenario() throws ControllerException, InterruptedException {
        int hbIR; // high-bound IR

        if (searchForHBIR) {
            hbIR = searchForHighBoundIR();
            logger.info("high-bound for max-jOPS is measured to be " + hbIR);
            Screen.println("high-bound for max-jOPS is measured to be " + hbIR);
            Screen.println();
        } else {
            // Without a search the preset IR serves as both the settled and the maximum high
            // bound, so both marks get the same value.
            hbIR = JbbProperties.getInstance().getControllerPresetIR();
            logger.info("hbIR was overridden to " + hbIR);
            Screen.println("hbIR was overridden to " + hbIR);
            Screen.println();

            runDataWriter.writeMark("highBoundIR_Settled", String.valueOf(hbIR));
            runDataWriter.writeMark("highBoundIR", String.valueOf(hbIR));
            
            Screen.println("Ramping up");
            // The status from this ramp-up supplies the IR that the snapshot is taken at; a null
            // status skips the restart and the snapshot.
            IterationStatus status = doRampup(hbIR, IterationLabel.WARMUP, true);
            if (status != null) {
                int base = (int) status.getRequestedIR();
                Screen.print("Snapshot on " + base + " ");

                // Restarting before the second ramp-up means the snapshot runs from drained
                // queues.
                runRestart();

                if (doRampup(base, IterationLabel.WARMUP)) {
                    Screen.print(String.format("   snapshot, IR = %6d ", base));
                    runIteration(IterationParams.get().label(IterationLabel.WARMUP).autoConfigure(true).shouldSnapshot(true).ir(base).minSteadyDuration(30000));
                }
            }

            Screen.println("Ramping up completed!");
            Screen.println();
        }

        // A zero high bound cannot scale any later phase, so every phase is skipped.
        if (hbIR != 0) {
            Integer maxIR = null;
            if (doRT) {
                doReconfigure(hbIR);

                int ITERATIONS = JbbProperties.getInstance().getControllerMaxIRIterations();
                for (int i = 0; i < ITERATIONS; i++) {
                    // Each pass rebuilds the curve from scratch, so only the last pass's maxIR
                    // survives; with zero configured iterations maxIR stays null and the scenario
                    // ends below.
                    maxIR = buildTRT(hbIR);

                    if (isAggressiveValidation) {
                        doValidation(ValidationLevel.RTCURVE, true);
                        Screen.println();
                    }

                    Screen.println("max-jOPS is presumably " + maxIR);
                    if (ITERATIONS > 1)
                        Screen.println("End of iteration " + (i + 1));
                    Screen.println();
                }

                // The early return also skips validation, load levels and profiling.
                if (maxIR == null) {
                    // failed to meet SLA
                    Screen.println("Failed to determine max-jOPS");
                    return;
                }
            }

            if (!skipValidation) {
                // Reached with a null maxIR only when curve building was disabled.
                if (maxIR == null) {
                    maxIR = JbbProperties.getInstance().getControllerPresetIR();
                    Screen.println("max-jOPS was overridden to " + maxIR);
                }

                Screen.print("Settling ");
                runRestart();
                Screen.println(" OK");
                Screen.println();

                Screen.println("Running for validation");
                logger.info("Running for validation");
                doReconfigure(maxIR);
                double step = 0;
                // The loop runs from 0 up to and including 100%. The bound is 1+step/2 so that
                // floating-point drift cannot drop the last level. For example, with step 0.1 and
                // max-jOPS 5000 it runs IR 0, 500, ..., 5000.
                while (step < 1+stepValidation/2) {
                    int IR = (int)Math.round(step*maxIR);
                    int level = (int)Math.round(step*100);
                    Screen.print(String.format("(load = %2d%%) ", level));
                    logger.info(String.format("Validation levels for IR = %d (%2d%%*max-jOPS)", IR, level));
                    // autoConfigure(false) keeps the configuration set by doReconfigure(maxIR) for
                    // every level.
                    IterationParams params = IterationParams.get().label(IterationLabel.VALIDATION).ir(IR).autoConfigure(false)
                            .minSteadyDuration(durationValidationMin)
                            .maxSteadyDuration(durationValidationMax);
                    runIteration(params);

                    step += stepValidation;
                }
                Screen.print("Validating... ");
                doValidation(ValidationLevel.CORRECTNESS, true);
                Screen.println(" ...completed!");
            }

            if (doLL) {
                if (maxIR == null) {
                    maxIR = JbbProperties.getInstance().getControllerPresetIR();
                    Screen.println("max-jOPS was overridden to " + maxIR);
                }

                Screen.print("Settling ");
                runRestart();
                Screen.println(" OK");
                Screen.println();

                doReconfigure(maxIR);
                Screen.println("Performing load levels");
                logger.info("Performing load levels");
                int gatherRTInfoEachMsec = JbbProperties.getInstance().getLoadLevelPhaseGatherRTInterval();
                int IR;
                IterationStatus status;
                double step = startLoadLevel;
                // Levels descend from startLoadLevel. The bound of -stepLoadLevel lets a step that
                // drifted just below zero still run, since Math.round of a tiny negative product
                // gives IR 0. With start 1.0, step 0.1 and max-jOPS 5000 it runs 5000, 4500, ...,
                // 0.
                while (step >= -stepLoadLevel) {
                    IR = (int)Math.round(step*maxIR);
                    // A step that went fully negative gives a negative IR, e.g. -0.1·5000 = -500,
                    // which ends the loop.
                    if (IR < 0)
                        break;

                    int level = (int)Math.round(step*100);
                    Screen.print(String.format("(load = %2d%%) ", level));
                    logger.info(String.format("Load levels for IR = %d (%2d%%*max-jOPS)", IR, level));

                    status = runIteration(IterationParams.get().label(IterationLabel.LOAD_LEVELS).ir(IR).autoConfigure(false).minSteadyDuration(durationLoadLevelMin).maxSteadyDuration(durationLoadLevelMax).gatherRTInfoEachMsec(gatherRTInfoEachMsec));
                    Screen.println(status.longToString());
                    if (useTimeServer) {
                        Screen.println(timeCheckTask.toString());
                    }

                    step -= stepLoadLevel;
               }
                if (isAggressiveValidation) {
                    doValidation(ValidationLevel.LOADLEVEL, true);
                    Screen.println();
                }
            }

            // Profiling is skipped when the run already profiles intrusively, and also when no
            // maxIR is known, i.e. the RT curve, validation and load levels were all skipped.
            if (profilingMode != ProfileMode.INTRUSIVE && maxIR != null) {

                Screen.print("Restarting ");
                runRestart();
                Screen.println(" OK");
                Screen.println();

                Screen.println();
                Screen.print("Profiling");
                // The global mode is switched before the profile iteration so the probes in that
                // iteration run intrusively.
                setGlobalProfileMode(ProfileMode.INTRUSIVE);

                // Integer division sets the profiling IR, e.g. 5000 gives 500 and 4999 gives 499.
                runIteration(IterationParams.get().label(IterationLabel.PROFILE).ir(maxIR/10).autoConfigure(false).minSteadyDuration(profileDurationMsecMin).maxSteadyDuration(profileDurationMsecMax));

                Screen.println(" OK");

                if (isAggressiveValidation) {
                    doValidation(ValidationLevel.PROFILE, true);
                    Screen.println();
                }
            }
        } else {
            logger.severe("Failed to continue on zero high-bound");
            Screen.println("Failed to continue on zero high-bound");
            Screen.println();
        }
    }

    /**
     * Warms up, then climbs in points from startRTCurve·hbIR. maxIR is the last IR that passed
     * before the first point counted as failed. The curve ends on a hard failure or on too many
     * failed points in a row. Returns null when no point passed before the first failure.
     */
    private Integer buildTRT(int hbIR) throws ControllerException, InterruptedException {
        Screen.print("Restarting ");
        runRestart();
        Screen.println(" OK");

        Screen.println();
        Screen.println("Warmup for building throughput-responsetime curve");
        logger.info("Warmup for building throughput-responsetime curves");

        // Math.round of a float product gives an int, e.g. hbIR 10000 with warmup step 0.5 gives
        // IR 5000 and level 50.
        int warmupIR = Math.round(hbIR * JbbProperties.getInstance().getRTcurvePhaseWarmupStep());
        int warmupLevel = Math.round(JbbProperties.getInstance().getRTcurvePhaseWarmupStep() * 100f);
        logger.info(String.format("Warmup RT curve for IR = %d (%2d%%*hbIR)", warmupIR, warmupLevel));
        Screen.print(String.format("(%2d%%)   IR = %6d ", warmupLevel, warmupIR));

        {
            runIteration(IterationParams.get().label(IterationLabel.WARMUP).ir(warmupIR)
                    .minSettleDuration(JbbProperties.getInstance().getRTcurvePhaseWarmupMinDuration())
                    .maxSettleDuration(JbbProperties.getInstance().getRTcurvePhaseWarmupMaxDuration())
                    .accuracy(JbbProperties.getInstance().getRTcurveAccuracy()));
        }
        Screen.println();

        Screen.println("Building throughput-responsetime curve");
        logger.info("Building throughput-responsetime curves");

        final int MAX_TRIES = JbbProperties.getInstance().getControllerMaxRetriesPerLevel();
        final int MAX_FAILED_POINTS = JbbProperties.getInstance().getControllerMaxFailedPoints();
        final int SETTLE_MAX_TIME = JbbProperties.getInstance().getSettleMaxTime();

        boolean failsDetected = false;
        Integer maxIR = null;
        double step = startRTCurve;
        int tries = 0;
        int failedPoints = 0;
        // Overall retry budget for the whole curve; it is spent only while no failed point has
        // been counted yet.
        int retriesLeft = JbbProperties.getInstance().getControllerRetriesOverall();
        // Carries a failed try's status into the next try of the same point, then is cleared, so
        // only the immediate retry gets its samples.
        IterationStatus prevTryStatus = null;
        while (true) {
            int IR = (int)Math.round(hbIR*step);

            int level = (int)Math.round(step*100);
            logger.info(String.format("RT curve for IR = %d (%2d%%*hbIR)", IR, level));
            Screen.print(String.format("(%2d%%)   IR = %6d ", level, IR));

            int durationRTCurveMin, durationRTCurveMax, settleMaxTime, averageWindowPercent;

            // A first try, or any try after failures were detected, uses normal durations. An
            // early retry uses the after-failure durations and a rescaled window. The window keeps
            // the same absolute time: with a settle max of 120000 and an after-failure max of
            // 240000, 120000·70/240000 = 35%, and 35% of 240000 equals 70% of 120000.
            if (failsDetected || tries == 0) {
                durationRTCurveMin = this.durationRTCurveMin;
                durationRTCurveMax = this.durationRTCurveMax;
                settleMaxTime = SETTLE_MAX_TIME;
                averageWindowPercent = 70;
            } else {
                durationRTCurveMin = durationRTCurveAfterFailureMin;
                durationRTCurveMax = durationRTCurveAfterFailureMax;
                settleMaxTime = maxSettlingTimeAfterFailure;
                averageWindowPercent = SETTLE_MAX_TIME * 70 / maxSettlingTimeAfterFailure;
            }

            IterationStatus status = runIteration(IterationParams.get().label(IterationLabel.RT_CURVE).ir(IR).minSteadyDuration(durationRTCurveMin).maxSteadyDuration(durationRTCurveMax).maxSettleDuration(settleMaxTime).accuracy(JbbProperties.getInstance().getRTcurveAccuracy()).averageSettleWindowPercent(averageWindowPercent).statusToGrabSamples(prevTryStatus));
            prevTryStatus = null;
            // A passing point resets both counters, so failedPoints counts non-passing points in a
            // row.
            if (status.isOk()) {
                tries = 0;
                failedPoints = 0;
            }
            Screen.println(status.longToString(true));
            if (useTimeServer) {
                Screen.println(timeCheckTask.toString());
            }

            // A hard failure ends the curve at once and keeps whatever maxIR was reached.
            if (status.isFailed()) {
                if (maxIR != null) {
                    Screen.println();
                    Screen.println("max-jOPS may not be valid because some unexpected error happened during response time curve building");
                    logger.severe("max-jOPS may not be valid because some unexpected error happened during response time curve building");
                }

                break;
            } else if (!status.isOk() && tries < MAX_TRIES) {
                // Short-circuiting means the budget is decremented only before the first failed
                // point. Once it drops below zero, the retry is refused and the point falls
                // through to be counted as failed.
                if (!failsDetected && --retriesLeft < 0) {
                    Screen.println("Failed, no retrying due to no more retries available");
                }

                if (failsDetected || retriesLeft >= 0) {
                    tries++;
                    Screen.println();
                    Screen.println(String.format("Failed, %s overall retries left, retrying %d of %d", retriesLeft < 0 ? "no" : String.valueOf(retriesLeft), tries, MAX_TRIES));
                    prevTryStatus = status;
                    continue;
                }
            }

            // After the first failed point, even passing points go to the else branch: their
            // counter was reset to 0 and becomes 1, and maxIR no longer rises.
            if (!failsDetected && status.isOk()) {
                maxIR = IR;
            } else {
                failsDetected = true;
                // With a limit of 2, three non-passing points in a row count 1, then 2, then the
                // third ends the curve; a limit of 0 ends it at the first failed point.
                if (failedPoints < MAX_FAILED_POINTS) {
                    failedPoints++;
                    Screen.println();
                    Screen.println(String.format("Failing in a row, point %d of %d", failedPoints, MAX_FAILED_POINTS));
                } else {
                    Screen.println("Ending RT curve measurement because max-jOPS reached (too many failed points in a row)");
                    break;
                }
            }

            step += stepRTCurve;
        }

        // Records the unspent overall retries, or "No" once the budget went below zero.
        runDataWriter.writeMark("RetriesLeft", retriesLeft < 0 ? "No" : String.valueOf(retriesLeft));

        return maxIR;
    }

    /**
     * Runs rounds from a base IR: ramp up, take a snapshot, then try IRs above the base at
     * geometrically growing offsets until one fails. The next round starts from the last passing
     * IR. The search stops when a round does not move the base, and the result is the highest IR
     * tried, including the one that failed.
     */
    protected int searchForHighBoundIR() throws ControllerException, InterruptedException {
        Screen.println("Searching for high-bound for max-jOPS possible for this system");
        logger.info("Searching for high-bound for max-jOPS possible for this system");

        double MULTIPLIER_STEP = JbbProperties.getInstance().getControllerMaxIRMultiplier();
        // The first offset is at least MIN_IR·10 per transaction injector, or the configured
        // initial step if that is larger.
        int minStep = Math.max(MIN_IR*10*txInjectors.size(), JbbProperties.getInstance().getControllerMaxIRinitialStep());
        int base = minStep; // a value IR we start from at next iteration (the "base IR")
        // The sentinel differs from the first base unless that base is Integer.MAX_VALUE, so at
        // least one round runs.
        int lastBase = Integer.MAX_VALUE; // a "base IR" from previous iteration
        int maxIRtried = 0;

        while (lastBase != base) {
            // If the ramp-up or the snapshot fails, this stays equal to base, so the base does not
            // move and the search ends after this round.
            int lastSuccessIR = base; // last successful IR from current iteration

            Screen.println("Searching from base IR = " + base);

            boolean shouldDoIteration = false;
            if (doRampup(base, IterationLabel.HIGH_BOUND_IR)) {
                Screen.print(String.format("   snapshot, IR = %6d ", base));
                IterationStatus snapshotStatus = runIteration(IterationParams.get().label(IterationLabel.HIGH_BOUND_IR).autoConfigure(true).shouldSnapshot(true).ir(base).minSteadyDuration(30000));
                if (snapshotStatus.isOk()) {
                    shouldDoIteration = doRampup(base, IterationLabel.HIGH_BOUND_IR);
                }
            }

            if (shouldDoIteration)
            {
                // The offset above base grows by MULTIPLIER_STEP after each pass, e.g. base 1000,
                // minStep 100 and multiplier 2 try 1100, 1200, 1400, 1800. If 1800 fails, the next
                // base is 1400 and maxIRtried is 1800.
                double curMult = minStep;
                while (true) {
                    int curIR = (int)Math.round(base+curMult); // current IR we are trying in current iteration
                    maxIRtried = Math.max(maxIRtried, curIR);

                    Screen.print(String.format("      trying IR = %6d ", curIR));
                    IterationStatus status = runIteration(IterationParams.get().label(IterationLabel.HIGH_BOUND_IR).autoConfigure(true).ir(curIR).minSteadyDuration(0));
                    if (status.isOk()) {
                        // it okay, can try more
                        lastSuccessIR = curIR;
                        // when curMult is 0.0 it starts over from minStep
                        curMult = (curMult == 0.0) ? minStep : curMult*MULTIPLIER_STEP;
                    } else {
                        // ok, failed - ending iteration
                        break;
                    }
                }
            }

            lastBase = base;
            base = lastSuccessIR;

            Screen.print("Re-initializing ");
            logger.info("Re-initializing to drain queues");
            // Restarting drains queues left by the failed IR, so the next round's ramp-up starts
            // clean.
            runRestart();
            Screen.println(" OK");
        }

        // At loop exit lastBase equals base, the settled bound; the reported bound is the highest
        // IR tried.
        runDataWriter.writeMark("highBoundIR_Settled", String.valueOf(lastBase));
        runDataWriter.writeMark("highBoundIR", String.valueOf(maxIRtried));

        return maxIRtried;
    }
}
