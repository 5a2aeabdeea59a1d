/*
 * Collects the settings for one controller iteration behind a fluent builder. get creates a fresh
 * instance seeded from JbbProperties and fixed defaults, each setter writes one field and returns
 * the same instance for chaining, and the getters read the values back. Every field is volatile,
 * so a value set in one thread is seen by readers in others, though a chain of setters is not
 * applied as one atomic step. The two max duration getters never return less than their matching
 * minimum.
 */
package org.dordetix.jbb.infra;

import org.dordetix.jbb.util.JbbProperties;

/**
 * Contains parameters which are used by {@link org.dordetix.jbb.infra.AbstractController} when running new iteration (on a new IR)
 */
public class IterationParams {

    /**
     * Defaults taken from JbbProperties here and in the constructor are read once, when the
     * instance is created.
     */
    private volatile boolean autoConfigure = JbbProperties.getInstance().isAutoSeed();
    private volatile int ir;
    private volatile int minSettleDurationMsec = JbbProperties.getInstance().getSettleMinTime();
    private volatile int maxSettleDurationMsec = JbbProperties.getInstance().getSettleMaxTime();
    private volatile int averageSettleWindowPercent = 70;
    /**
     * Both steady durations default to 0, so unless they are set the max steady getter also
     * returns 0.
     */
    private volatile int minSteadyDurationMsec = 0;
    private volatile int maxSteadyDurationMsec = 0;
    private volatile int averageSteadyWindowPercent = 100;
    /**
     * Stays TRANSITION until label is called.
     */
    private volatile IterationLabel label = IterationLabel.TRANSITION;
    private volatile boolean printStatus;
    private volatile float accuracy;
    private volatile boolean shouldSnapshot = false;
    private volatile boolean runToQuiescence;
    private volatile boolean changeIR;
    private volatile int settleMinOkInARow;
    private volatile int steadyMinOkInARow;
    /**
     * Left null by the constructor unless statusToGrabSamples is called.
     */
    private volatile IterationStatus statusToGrabSamples;
    private volatile int gatherRTInfoEachMsec;

    /**
     * Gets the params container
     * @return a params container initialized to default configuration values
     */
    public static IterationParams get(){
        // Returns a new instance on each call, so settings never carry over between iterations
        // that each call get.
        return new IterationParams();
    }

    /**
     * Private so that instances come only from get; besides the field initializers it sets
     * accuracy to 0.05 and turns status printing and IR changing on.
     */
    private IterationParams(){
        printStatus = true;
        accuracy = 0.05f;
        changeIR = true;
        settleMinOkInARow = JbbProperties.getInstance().getMinOkInARowForSettling();
        steadyMinOkInARow = JbbProperties.getInstance().getMinOkInARowForSteady();
        statusToGrabSamples = null;
        gatherRTInfoEachMsec = JbbProperties.getInstance().getRTPollingInterval();
    }


    public IterationParams ir(int ir){
        this.ir = ir;
        return this;
    }

    public IterationParams autoConfigure(boolean isAutoconfigure){
        this.autoConfigure = isAutoconfigure;
        return this;
    }

    public IterationParams minSettleDuration(int minDurationMsec){
        this.minSettleDurationMsec = minDurationMsec;
        return this;
    }

    public IterationParams maxSettleDuration(int maxDurationMsec){
        this.maxSettleDurationMsec = maxDurationMsec;
        return this;
    }

    public IterationParams averageSettleWindowPercent(int averageWindowPercent){
        this.averageSettleWindowPercent = averageWindowPercent;
        return this;
    }

    public IterationParams averageSteadyWindowPercent(int averageWindowPercent){
        this.averageSteadyWindowPercent = averageWindowPercent;
        return this;
    }

    public IterationParams minSteadyDuration(int minSteadyDurationMsec){
        this.minSteadyDurationMsec = minSteadyDurationMsec;
        return this;
    }

    public IterationParams maxSteadyDuration(int maxSteadyDurationMsec){
        this.maxSteadyDurationMsec = maxSteadyDurationMsec;
        return this;
    }

    public IterationParams shouldSnapshot(boolean shouldSnapshot){
        this.shouldSnapshot = shouldSnapshot;
        return this;
    }

    public IterationParams printStatus(boolean printStatus){
        this.printStatus = printStatus;
        return this;
    }

    public IterationParams label(IterationLabel label){
        this.label = label;
        return this;
    }

    public IterationParams accuracy(float accuracy){
        this.accuracy = accuracy;
        return this;
    }

    public IterationParams changeIR(boolean changeIR){
        this.changeIR = changeIR;
        return this;
    }

    public IterationParams settleMinOkInARow(int settleMinOkInARow){
        this.settleMinOkInARow = settleMinOkInARow;
        return this;
    }

    public IterationParams steadyMinOkInARow(int steadyMinOkInARow){
        this.steadyMinOkInARow = steadyMinOkInARow;
        return this;
    }

    /**
     * No-argument overload of the shouldSnapshot setter; it only reads the flag, which defaults to
     * false.
     */
    public boolean shouldSnapshot(){
        return shouldSnapshot;
    }

    public IterationParams runToQuiescence(boolean value){
        this.runToQuiescence = value;
        return this;
    }

    public IterationParams statusToGrabSamples(IterationStatus value){
        this.statusToGrabSamples = value;
        return this;
    }

    public IterationParams gatherRTInfoEachMsec(int value){
        this.gatherRTInfoEachMsec = value;
        return this;
    }

    public boolean isAutoConfigure() {
        return autoConfigure;
    }

    /**
     * No-argument overload reads the flag, which stays false unless the setter is called.
     */
    public boolean runToQuiescence() {
        return this.runToQuiescence;
    }

    public int getIR() {
        return ir;
    }

    public int getMinSettleDurationMsec() {
        return minSettleDurationMsec;
    }

    public int getMaxSettleDurationMsec() {
        // Clamps to the minimum, so min 5000 with max 3000 yields 5000, and a max below the min is
        // never reported.
        return Math.max(minSettleDurationMsec, maxSettleDurationMsec);
    }

    public int getAverageSettleWindowPercent(){
        return averageSettleWindowPercent;
    }

    public int getAverageSteadyWindowPercent(){
        return averageSteadyWindowPercent;
    }

    public IterationLabel getLabel(){
        return label;
    }

    public boolean isPrintStatus(){
        return printStatus;
    }

    public boolean isChangeIR(){
        return changeIR;
    }

    public float getAccuracy(){
        return accuracy;
    }

    public int getMinSteadyDurationMsec(){
        return minSteadyDurationMsec;
    }

    public int getMaxSteadyDurationMsec(){
        // Same clamp as the settle case; min 30000 and max 60000 gives 60000.
        return Math.max(minSteadyDurationMsec, maxSteadyDurationMsec);
    }

    public int getSettleMinOkInARow() {
        return settleMinOkInARow;
    }

    public int getSteadyMinOkInARow() {
        return steadyMinOkInARow;
    }

    public IterationStatus getStatusToGrabSamples(){
        return this.statusToGrabSamples;
    }

    public int getGatherRTInfoEachMsec() {
        return gatherRTInfoEachMsec;
    }
}
