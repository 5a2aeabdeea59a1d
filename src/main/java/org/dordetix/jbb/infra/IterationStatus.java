/*
 * Tracks the load measurements of one benchmark iteration and judges whether the achieved rates
 * match a requested injection rate. Injector and backend agents report cumulative counters through
 * addStats. That call appends timestamped ticks to per-agent timelines, then runs update to
 * recompute the cached rates and limit flags. Response-time samples arrive separately through
 * addRTStats and grabSamples. Each rate is the delta between the newest tick and a start tick. The
 * start tick is the previous status's newest tick when a prevStatus is chained in, otherwise the
 * start of a sliding window of recent ticks. Request names and timing statistics are gathered
 * recursively over the whole prevStatus chain.
 */
package org.dordetix.jbb.infra;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.dordetix.jbb.core.collections.CreateHashMap;
import org.dordetix.jbb.core.collections.CreateMap;
import org.dordetix.jbb.core.collections.Pair;
import org.dordetix.jbb.core.collections.UnaryFunction;
import org.dordetix.jbb.core.threadpools.PoolPerfomanceData;
import org.dordetix.jbb.core.time.TimeFactory;
import org.dordetix.jbb.hq.HQStatistics;
import org.dordetix.jbb.infra.rtprocess.ResponseTimeProcessor;
import org.dordetix.jbb.infra.rtprocess.ResponseTimeProcessorFactory;
import org.dordetix.jbb.infra.txinjector.BusinessRequestName;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.util.InstanceFactory;
import org.dordetix.jbb.util.JbbProperties;
import org.dordetix.jbb.util.math.MathUtil;

/**
 * Only the raw timelines, settings and fail reason are serialized state. Every transient field is
 * a cache derived from them by update.
 */
public class IterationStatus implements Serializable {
    private static final long serialVersionUID = -586323189674463073L;

    private final long requestedIR;
    private final IterationLabel label;
    private final double accuracy;
    private final int minDiff;
    /**
     * Wall-clock milliseconds taken once at construction. This is unrelated to tick times, which
     * come from the controller clock and are divided as nanoseconds by the rate code.
     */
    private final long timestamp = TimeFactory.getClock().getTimeMsec();

    /**
     * Per injector name, a timeline that maps each request name to its tick list. Timelines are
     * created on first getOrCreate with the window size passed to the constructor.
     */
    private final CreateMap<String, TxInjectorTimeline> txInjectors;
    /**
     * Response-time samples for this iteration, accumulated by addRTStats and keyed by request
     * name.
     */
    private final CreateMap<BusinessRequestName, RTData> rtData;
    /**
     * Per backend name, a list of backend counter ticks, windowed like the injector timelines.
     */
    private final CreateMap<String, BackendTimeline> backends;
    /**
     * Response-time data copied from another status by grabSamples. It is merged with rtData only
     * in getTimingsStats and never feeds the rate calculations.
     */
    private final Map<BusinessRequestName, RTData> grabbedRtData;
    /**
     * Earlier status in the chain. Its newest ticks become this status's start points, so rates
     * here cover only the time after that status's last report. It is null for a first iteration
     * and for placeholders built by failed.
     */
    private final IterationStatus prevStatus;

    /**
     * Null for normal statuses. It is set only through the six-argument constructor, which failed
     * uses.
     */
    private final String failReason;

    /**
     * Limit flags set by update. Each one needs both the MathUtil tolerance comparison and an
     * absolute gap larger than minDiff, so small gaps never trip them.
     */
    private transient boolean irIsOverLimit;
    private transient boolean irIsUnderLimit;
    private transient boolean prIsOverLimit;
    private transient boolean prIsUnderlimit;
    /**
     * True when the backends processed no work at all over the measured span; isQuiescent reads
     * it.
     */
    private transient boolean totalPrIsZero;
    /**
     * True when any injector reported failed requests over the span, whatever the rates were.
     */
    private transient boolean hasFailedSubmits;


    /**
     * Per-second rates: actualIR counts every submitted outcome, actualPR counts backend
     * successes, and totalPR counts everything the backends processed.
     */
    private transient double actualIR;
    private transient double actualPR;
    private transient double totalPR;

    /**
     * Backend counter deltas over the same span that actualPR uses, shown in the Overall row of
     * longToString.
     */
    private transient long successNum;
    private transient long partialNum;
    private transient long failedNum;
    private transient long receiptsNum;
    private transient double avgBarcodesNum;

    /**
     * Normal constructor; failReason stays null.
     */
    public IterationStatus(IterationLabel label, int requestedIR, final int windowSize, float accuracy, IterationStatus prevStatus) {
        this(label, requestedIR, windowSize, accuracy, prevStatus, null);
    }

    /**
     * windowSize is how many of the newest ticks a timeline reaches back when no previous status
     * supplies a start tick. update runs last, so the cached fields are consistent even before any
     * stats arrive; at that point every rate is zero.
     */
    public IterationStatus(IterationLabel label, int requestedIR, final int windowSize, float accuracy,
                           IterationStatus prevStatus, String failReason) {
        this.label = label;
        this.requestedIR = requestedIR;
        this.prevStatus = prevStatus;
        // Each factory captures windowSize, so every timeline created later by getOrCreate gets
        // the same window.
        txInjectors = new CreateHashMap<>(new InstanceFactory<TxInjectorTimeline>() {
            private static final long serialVersionUID = 239675900830864281L;

            @Override
            public TxInjectorTimeline getInstance() {
                return new TxInjectorTimeline(windowSize);
            }
        });
        backends = new CreateHashMap<>(new InstanceFactory<BackendTimeline>() {
            private static final long serialVersionUID = 239675900830864281L;

            @Override
            public BackendTimeline getInstance() {
                return new BackendTimeline(windowSize);
            }
        });
        // RTData entries start empty and are filled by addRTStats.
        rtData = new CreateHashMap<>(new InstanceFactory<RTData>() {
            private static final long serialVersionUID = -2847810931416117667L;

            @Override
            public RTData getInstance() {
                return new RTData();
            }
        });
        grabbedRtData = new HashMap<>();
        this.accuracy = accuracy;
        // Absolute tolerance in requests per second, read from the global settings. Gaps up to
        // this size count as on target no matter what accuracy says.
        minDiff = JbbProperties.getInstance().getControllerSettleMinDiff();
        this.failReason = failReason;
        // Without this call the flags would keep their default false, and isOk would report true
        // for a status with no data.
        update();
    }

    /**
     * defaultReadObject leaves every transient field at zero or false. Rerunning update rebuilds
     * them from the deserialized ticks; otherwise a received status would report zero rates and
     * isOk true.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        update();
    }

    /**
     * Recomputes every transient field from the current ticks. It must run after each change to
     * the timelines: the constructor, readObject and addStats all call it. addRTStats does not,
     * because nothing here depends on response times.
     */
    private void update() {
        IRResult irResult = computeIR();
        // Non-critical failures are left out of the achieved injection rate.
        actualIR = irResult.getSpeedSuccess() + irResult.speedPartial + irResult.speedFailed;

        PRResult prResult = computePR();
        actualPR = prResult.actualPR;
        totalPR = prResult.totalPR;
        successNum = prResult.successNum;
        partialNum = prResult.partialNum;
        failedNum = prResult.failedNum;
        receiptsNum = prResult.receiptsNum;
        avgBarcodesNum = prResult.avgBarcodesNum;

        hasFailedSubmits = irResult.totalFailed != 0;
        // Example: requestedIR 1000, actualPR 990, minDiff 20. The gap of 10 is not above 20, so
        // the flag stays false whatever MathUtil.compare returns.
        prIsOverLimit = MathUtil.compare(requestedIR, actualPR, accuracy) > 0 && Math.abs(requestedIR - actualPR) > minDiff;
        prIsUnderlimit = MathUtil.compare(requestedIR, actualPR, accuracy) < 0 && Math.abs(requestedIR - actualPR) > minDiff;
        irIsOverLimit = MathUtil.compare(requestedIR, actualIR, accuracy) > 0 && Math.abs(requestedIR - actualIR) > minDiff;
        irIsUnderLimit = MathUtil.compare(requestedIR, actualIR, accuracy) < 0 && Math.abs(requestedIR - actualIR) > minDiff;
        totalPrIsZero = MathUtil.isZero(totalPR);
    }

    /**
     * Returns the pair (IR discrepancy, PR discrepancy). Each value is 0 when the gap to the
     * requested rate is within minDiff. If requestedIR is zero, any larger gap gives 1. If the
     * actual rate is zero, the result is -1. Otherwise MathUtil.getDiscrepancy compares actual to
     * requested. Example: requestedIR 0 and minDiff 5 give 0 for an actualIR of 3, and 1 for an
     * actualIR of 8.
     */
    public Pair<Double, Double> getDiscrepancy() {
        double actualIRDiscrepancy;
        double actualPRDiscrepancy;

        boolean actualIRminDiff = Math.abs(requestedIR - actualIR) <= minDiff;
        boolean actualPRminDiff = Math.abs(requestedIR - actualPR) <= minDiff;

        if (requestedIR == 0) {
            actualIRDiscrepancy = actualIRminDiff ? 0 : 1;
            actualPRDiscrepancy = actualPRminDiff ? 0 : 1;
        } else {
            // A zero actual rate is settled here before MathUtil.getDiscrepancy is reached.
            if (actualIR == 0) {
                actualIRDiscrepancy = actualIRminDiff ? 0 : -1;
            } else {
                actualIRDiscrepancy = actualIRminDiff ? 0 : MathUtil.getDiscrepancy(actualIR, requestedIR);
            }
            if (actualPR == 0) {
                actualPRDiscrepancy = actualPRminDiff ? 0 : -1;
            } else {
                actualPRDiscrepancy = actualPRminDiff ? 0 : MathUtil.getDiscrepancy(actualPR, requestedIR);
            }
        }
        return new Pair<>(actualIRDiscrepancy, actualPRDiscrepancy);
    }

    public double getAccuracy() {
        return accuracy;
    }

    /**
     * True only when no rate is out of bounds in either direction and no submit failed. The failed
     * placeholder overrides this to always return false.
     */
    public boolean isOk() {
        return !irIsOverLimit && !irIsUnderLimit && !prIsOverLimit 
               && !prIsUnderlimit && !hasFailedSubmits;
    }

    public String getFailReason() {
        return failReason;
    }

    /**
     * Sums, over all backends, the counter deltas and per-second rates between a start tick and
     * the newest tick. The start tick is the previous status's last tick for that backend; if that
     * is absent, it is the first tick of this status's window.
     */
    public PRResult computePR() {
        double actualPR = 0;
        double totalPR = 0;
        long successNum = 0;
        long partialNum = 0;
        long failedNum = 0;
        long receiptsNum = 0;
        long barcodesNum = 0;
        for (String beName : backends.keySet()) {
            BackendTick first = null;
            if (prevStatus != null) {
                first = prevStatus.backends.getOrCreate(beName).getLast();
            }
            if (first == null) {
                first = backends.get(beName).getFirst();
            }
            BackendTick last = backends.get(beName).getLast();
            // A backend with no ticks, or whose start and end share a timestamp, is skipped. This
            // avoids a division by zero, and the backend then contributes nothing.
            if (first == null || last == null || first.time == last.time) {
                continue;
            }
            // Counters are cumulative, so the rate is delta count times 1e9 over delta time.
            // Example: successNum rising from 10000 to 12000 over 2e9 time units gives 2000 * 1e9
            // / 2e9 = 1000 per second.
            actualPR += (last.successNum - first.successNum) * 1. * TimeUnit.SECONDS.toNanos(1) / (last.time - first.time);
            totalPR += (last.totalNum - first.totalNum) * 1. * TimeUnit.SECONDS.toNanos(1) / (last.time - first.time);
            successNum += last.successNum - first.successNum;
            partialNum += last.partialNum - first.partialNum;
            failedNum += last.failedNum - first.failedNum;
            receiptsNum += last.receiptsNum - first.receiptsNum;
            barcodesNum += last.barcodesNum - first.barcodesNum;
        }
        // Average barcodes per receipt. Example: 300 barcodes over 100 receipts is 3.0; with no
        // receipts the result is 0, not a division by zero.
        double avgBarcodesNum = (receiptsNum == 0) ? 0 : (double)barcodesNum / receiptsNum;
        return new PRResult(actualPR, totalPR, successNum, partialNum, failedNum, receiptsNum, avgBarcodesNum);
    }

    /**
     * Adds up the per-request results for every request name seen anywhere in the prevStatus
     * chain. A name with no tick in this status adds zero, because its newest tick is null and the
     * per-request loop skips it.
     */
    public IRResult computeIR() {
        double totalSuccessBySaturates = 0;
        double totalSuccessByProbes = 0;
        double totalPartial = 0;
        double totalFailed = 0;
        double totalNonCriticalFail = 0;
        double speedSuccessSaturates = 0;
        double speedSuccessProbes = 0;
        double speedPartial = 0;
        double speedFailed = 0;
        double speedNonCriticalFail = 0;
        for (BusinessRequestName name : getRequestNames()) {
            IRResult temp = computeIR(name);
            totalSuccessBySaturates += temp.totalSuccessBySaturates;
            totalSuccessByProbes += temp.totalSuccessByProbes;
            totalPartial += temp.totalPartial;
            totalFailed += temp.totalFailed;
            totalNonCriticalFail += temp.totalNonCriticalFail;
            speedSuccessSaturates += temp.speedSuccessSaturates;
            speedSuccessProbes += temp.speedSuccessProbes;
            speedPartial += temp.speedPartial;
            speedFailed += temp.speedFailed;
            speedNonCriticalFail += temp.speedNonCriticalFail;
        }

        return new IRResult(
                totalSuccessBySaturates, totalSuccessByProbes, totalPartial, totalFailed, totalNonCriticalFail,
                speedSuccessSaturates, speedSuccessProbes, speedPartial, speedFailed, speedNonCriticalFail);
    }

    /**
     * For one request name, sums over injectors the counter deltas and per-second rates between a
     * start tick and the newest tick. The start tick follows the same rule as computePR.
     */
    public IRResult computeIR(BusinessRequestName name) {
        double totalSuccessBySaturates = 0;
        double totalSuccessByProbes = 0;
        double totalPartial = 0;
        double totalFailed = 0;
        double totalNonCriticalFail = 0;

        double speedSuccessSaturates = 0;
        double speedSuccessProbes = 0;
        double speedPartial = 0;
        double speedFailed = 0;
        double speedNonCriticalFail = 0;

        for (String txIname : txInjectors.keySet()) {
            TxInjectorTick first = null;
            TxInjectorTick firstWOWindow = null;
            // With a previous status, rates start at its last tick. Non-critical failures instead
            // start at that status's very first tick, ignoring any window.
            if (prevStatus != null) {
                first = prevStatus.txInjectors.getOrCreate(txIname).getLast(name);
                firstWOWindow = prevStatus.txInjectors.getOrCreate(txIname).getFirstWithoutWindow(name);
            }
            // Both start points fall back to this status's own timeline together. They are
            // non-null together, since they come from the same list.
            if (first == null) {
                first = txInjectors.get(txIname).getFirst(name);
                firstWOWindow = txInjectors.get(txIname).getFirstWithoutWindow(name);
            }
            TxInjectorTick last = txInjectors.get(txIname).getLast(name);

            // Skips injectors with no ticks for this name, or with zero elapsed time, so the speed
            // divisions below never divide by zero.
            if (first == null || last == null || first.time == last.time) {
                continue;
            }
            totalSuccessBySaturates += last.successBySaturates - first.successBySaturates;
            totalSuccessByProbes += last.successByProbes - first.successByProbes;
            totalPartial += last.partial - first.partial;
            totalFailed += last.failed - first.failed;

            long timeSpent = last.time - first.time;
            // Same conversion as computePR: delta count times 1e9 divided by elapsed controller
            // time gives a per-second rate.
            speedSuccessSaturates += (last.successBySaturates - first.successBySaturates) * 1. * TimeUnit.SECONDS.toNanos(1) / timeSpent;
            speedSuccessProbes += (last.successByProbes - first.successByProbes) * 1. * TimeUnit.SECONDS.toNanos(1) / timeSpent;
            speedPartial += (last.partial - first.partial) * 1. * TimeUnit.SECONDS.toNanos(1) / timeSpent;
            speedFailed += (last.failed - first.failed) * 1. * TimeUnit.SECONDS.toNanos(1) / timeSpent;

            // Non-critical failures are measured from the earliest unwindowed tick, so both their
            // count and their rate span a longer interval than the other figures.
            totalNonCriticalFail += last.nonCriticalFail - firstWOWindow.nonCriticalFail;
            speedNonCriticalFail += (last.nonCriticalFail - firstWOWindow.nonCriticalFail) * 1. * TimeUnit.SECONDS.toNanos(1) / (last.time - firstWOWindow.time);
        }
        return new IRResult(
                totalSuccessBySaturates, totalSuccessByProbes, totalPartial, totalFailed, totalNonCriticalFail,
                speedSuccessSaturates, speedSuccessProbes, speedPartial, speedFailed, speedNonCriticalFail);
    }

    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * Produces text like "(rIR:aIR:PR = 1000:998:995) (tPR = 1200) [OK] ". statusFirst moves the
     * bracketed status in front of the rates.
     */
    public String toString(boolean statusFirst) {
        String rates = String.format("(rIR:aIR:PR = %d:%.0f:%.0f) (tPR = %.0f) ",
                requestedIR, 
                actualIR, 
                actualPR,
                totalPR);
        
        String status;
        
        if (isOk()) {
            status = "[OK] ";
        } else {
            // A status that reports isFailed without submit errors shows only the requested rate;
            // the placeholder from failed is such a status. Otherwise each raised flag appends its
            // own tag.
            if (isFailed() && !hasFailedSubmits) {
                status = String.format("(rIR = %d) ", requestedIR);
            } else {
                status =  (hasFailedSubmits ? "[Submit errors] " : "") +
                  (irIsOverLimit ? "[IR is over limit] " : "") +
                  (irIsUnderLimit ? "[IR is under limit] " : "") +
                  (prIsOverLimit ? "[PR is over limit] " : "") +
                  (prIsUnderlimit ? "[PR is under limit] " : "");
            }
        }
        return statusFirst ? status + rates : rates + status;
    }

    /**
     * Formats one CSV-style row whose columns match the header in longToString, with non-critical
     * failures under SkipFail. It returns an empty string when there was no success, partial or
     * failed request, so idle requests leave no row. The probes and timing columns are added only
     * when samples exist.
     */
    private String rtLine(String name, double totalSuccess, double totalSuccessByProbes,
                          double totalPartial, double totalFailed, double totalNonCriticalFail,
                          RTDistributionCollection timings) {
        StringBuilder result = new StringBuilder();
        if (totalSuccess > 0 || totalPartial > 0 || totalFailed > 0) {
            result.append(String.format("%20s, %10.0f, %10.0f, %10.0f, %10.0f, ",
                name, totalSuccess, totalPartial, totalFailed, totalNonCriticalFail));
            if (timings != null && timings.getN() > 0) {
                result.append(String.format("%10.0f, %10d, %8.0f, %8.0f, %8.0f, %8.0f, %8.0f, %8.0f,",
                                totalSuccessByProbes,
                                timings.getN(),
                                timings.getMin(),
                                timings.getPercentile(50),
                                timings.getPercentile(90),
                                timings.getPercentile(95),
                                timings.getPercentile(99),
                                timings.getMax()));
            }
            result.append("\n");
        }
        return result.toString();
    }

    public String longToString() {
        return longToString(true);
    }

    /**
     * Builds a two-part report. The first part is an Overall row from the backend counters of the
     * last update. The second is a response-time table with a TotalPurchase row followed by one
     * row per request name. frames adds the section titles.
     */
    public String longToString(boolean frames) {
        StringBuilder result = new StringBuilder();
        if (frames) {
            result.append(String.format("%17s\n", "Performance info:"));
        }
        result.append(String.format("%20s, %10s, %10s, %10s, %10s, %10s, \n",
                "Transaction", "Success", "Partial", "Failed", "Receipts", "AvgBarcode"));
        // The Overall row appears only when the backends reported some success, partial or
        // failure.
        if (successNum > 0 || partialNum > 0 || failedNum > 0) {
            result.append(String.format("%20s, %10d, %10d, %10d, %10d, %10.2f, \n",
                    "Overall", successNum, partialNum, failedNum, receiptsNum, avgBarcodesNum));
        }

        // Timing samples of the request names that count toward TotalPurchase, merged into one
        // distribution.
        RTDistributionCollection allSamples = new RTDistributionCollection();
        StringBuilder responseTimes = new StringBuilder();
        double totalSuccess = 0;
        double totalSuccessByProbes = 0;
        double totalPartial = 0;
        double totalFailed = 0;
        double totalNonCriticalFail = 0;

        for (BusinessRequestName name : getRequestNames()) {

            IRResult irResult = computeIR(name);
            RTDistributionCollection timings = getTimingsStats(name);

            // Only names listed in Reporter.CRITICAL_IR_WITH feed the TotalPurchase row; every
            // name still gets its own row below.
            if (Reporter.CRITICAL_IR_WITH.contains(name)) {
                totalSuccess += irResult.getSuccess();
                totalSuccessByProbes += irResult.totalSuccessByProbes;
                totalPartial += irResult.totalPartial;
                totalFailed += irResult.totalFailed;
                totalNonCriticalFail += irResult.totalNonCriticalFail;
                allSamples.add(timings);
            }

            // Per-request rows are buffered so the TotalPurchase row, known only after the loop,
            // can be printed first.
            responseTimes.append(rtLine(name.getLabel(),
                    irResult.getSuccess(),
                    irResult.totalSuccessByProbes,
                    irResult.totalPartial,
                    irResult.totalFailed,
                    irResult.totalNonCriticalFail,
                    timings));
        }

        if (frames) {
            result.append(String.format("%24s\n", "Response times:"));
        }

        result.append(String.format("%20s, %10s, %10s, %10s, %10s, %10s, %10s, %8s, %8s, %8s, %8s, %8s, %8s, \n",
                "Request", "Success", "Partial", "Failed", "SkipFail", "Probes", "Samples",
                "min", "p50", "p90", "p95", "p99", "max"));
        result.append(rtLine("TotalPurchase", totalSuccess,
                totalSuccessByProbes, totalPartial, totalFailed, totalNonCriticalFail, allSamples));
        result.append(responseTimes.toString());
        return result.toString();
    }

    public long getRequestedIR() {
        return requestedIR;
    }

    public IterationLabel getLabel() {
        return label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the earliest and latest tick times as (min, max). The agent name only chooses
     * whether injector or backend timelines are scanned; the range covers every timeline of that
     * kind. If those timelines hold no ticks, the pair stays (Long.MAX_VALUE, Long.MIN_VALUE).
     */
    public Pair<Long, Long> getMeasuredInterval(String agent) {
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        TxInjectorTimeline txTimeline = txInjectors.get(agent);
        if (txTimeline != null) {
            for (TxInjectorTimeline tl : txInjectors.values()) {
                for (BusinessRequestName name : tl.getAllKeys()) {
                    for (TxInjectorTick t : tl.get(name)) {
                        min = Math.min(min, t.time);
                        max = Math.max(max, t.time);
                    }
                }
            }
        } else {
            BackendTimeline beTimeline = backends.get(agent);
            if (beTimeline != null) {
                for (BackendTimeline tl : backends.values()) {
                    for (BackendTick t : tl) {
                        min = Math.min(min, t.time);
                        max = Math.max(max, t.time);
                    }
                }
            } else {
                // The name matches neither an injector nor a backend of this status.
                throw new IllegalArgumentException("There is no data for agent " + agent);
            }
        }

        return new Pair<>(min, max);
    }

     /**
      * Maps each injector name to its count of non-critical failures over the unwindowed span,
      * summed over request names. An injector whose every request was skipped still gets an entry
      * of 0.
      */
     public Map<String, Long> getNumberOfNonCriticalFailures() {
        Map<String, Long> result = new HashMap<>();
        for (String txIname : txInjectors.keySet()) {
            long total = 0;

            // Only request names this status's own timeline knows are counted. Names seen only in
            // earlier statuses are not.
            for (BusinessRequestName name : txInjectors.get(txIname).keySet()) {
                TxInjectorTick firstWOWindow = null;
                if (prevStatus != null) {
                    firstWOWindow = prevStatus.txInjectors.getOrCreate(txIname).getFirstWithoutWindow(name);
                }
                if (firstWOWindow == null) {
                    firstWOWindow = txInjectors.get(txIname).getFirstWithoutWindow(name);
                }
                TxInjectorTick last = txInjectors.get(txIname).getLast(name);

                // Same skip rule as computeIR: a missing tick or zero elapsed time contributes
                // nothing.
                if (firstWOWindow == null || last == null || firstWOWindow.time == last.time) {
                    continue;
                }

                total += last.nonCriticalFail - firstWOWindow.nonCriticalFail;
            }
            result.put(txIname, total);
        }
        return result;
    }

    /**
     * Builds a placeholder for an iteration that produced no valid measurement. It has window 0,
     * accuracy 0 and no previous status. The overrides force isOk false and isFailed true
     * regardless of any data, so toString prints only "(rIR = N) ".
     */
    public static IterationStatus failed(IterationLabel label, int requestedIR, String failReason) {
        return new IterationStatus(label, requestedIR, 0, 0, null, failReason) {
            private static final long serialVersionUID = -4165842445540422051L;

            @Override
            public boolean isOk() {
                return false;
            }

            @Override
            public boolean isFailed() {
                return true;
            }
        };
    }

    /**
     * Collects request names from this status and, recursively, from every earlier status in the
     * chain. The TreeSet removes duplicates and returns them in natural order, which keeps report
     * rows in a stable order.
     */
    public Collection<BusinessRequestName> getRequestNames() {
        Set<BusinessRequestName> result = new TreeSet<>();
        for (String txIname : txInjectors.keySet()) {
            result.addAll(txInjectors.get(txIname).getAllKeys());
        }
        if (prevStatus != null) {
            result.addAll(prevStatus.getRequestNames());
        }
        return result;
    }

    /**
     * Uses the processor chosen by ResponseTimeProcessorFactory.
     */
    public RTDistributionCollection getTimingsStats(BusinessRequestName reqName) {
        return getTimingsStats(reqName, ResponseTimeProcessorFactory.getProcessor());
    }

    /**
     * Builds the cumulative timing distribution for one request. It takes everything from earlier
     * statuses in the chain, then adds this status's own samples merged with any grabbed samples.
     * It recurses once per chained status.
     */
    public RTDistributionCollection getTimingsStats(BusinessRequestName reqName, ResponseTimeProcessor processor) {
        RTDistributionCollection result = null;
        if (prevStatus != null) {
            result = new RTDistributionCollection(prevStatus.getTimingsStats(reqName, processor));
            // An empty result from the earlier statuses is treated as absent, so the first real
            // data creates the collection below.
            if (result.getN() == 0) {
                result = null;
            }
        }
        RTData data = rtData.get(reqName);
        RTData grabbed = grabbedRtData.get(reqName);
        // Grabbed data is combined into a new RTData. The stored grabbed entry is never added to,
        // so repeated calls do not count the same samples twice.
        if (grabbed != null) {
            RTData merged = new RTData(grabbed);
            if (data != null) {
                merged.add(data);
            }
            data = merged;
        }
        if (data != null) {
            if (result == null) {
                result = new RTDistributionCollection(processor.process(data));
            } else {
                result.add(processor.process(data));
            }
        }
        // Never returns null; a request with no samples anywhere yields an empty collection.
        return (result == null) ? new RTDistributionCollection() : result;
    }

    /**
     * Recomputes computeIR over all requests and returns only the per-second success rate from
     * probes.
     */
    public double getIRCoveredByProbes() {
        return computeIR().speedSuccessProbes;
    }

    /**
     * Injector ticks go in first, then backend ticks, then update. Derived rates and flags are
     * stale until that last step, so it must stay after both appends.
     */
    public void addStats(Map<String, TxInjectorPerformanceData> infoTx, Map<String, BackendPerformanceData> infoBe) {
        addTxInjectorStats(infoTx);
        addBackendStats(infoBe);
        update();
    }

    /**
     * Adds each injector's scheduled and submitted timings to rtData for every request name, so
     * one call merges all injectors into a single distribution per name.
     */
    public void addRTStats(Map<String, TxInjectorPerformanceData> infoTx) {
        for (Map.Entry<String, TxInjectorPerformanceData> entry : infoTx.entrySet()) {
            TxInjectorPerformanceData data = entry.getValue();
            for (BusinessRequestName name : BusinessRequestName.values()) {
                rtData.getOrCreate(name).add(
                        data.getScheduledTimings(name),
                        data.getSubmittedTimings(name));
            }
        }
    }

    /**
     * Appends one tick per request name for each reporting injector. All ticks from one call share
     * that injector's controller time. The counters are cumulative, which is why the rate code
     * subtracts the start tick from the newest one.
     */
    private void addTxInjectorStats(Map<String, TxInjectorPerformanceData> infoTx) {
        for (Map.Entry<String, TxInjectorPerformanceData> entry : infoTx.entrySet()) {
            String txIname = entry.getKey();
            TxInjectorPerformanceData data = entry.getValue();

            for (BusinessRequestName name : BusinessRequestName.values()) {
                TxInjectorTick elem = new TxInjectorTick(data.getControllerTime(), 
                                                         data.getSuccessBySaturates(name), 
                                                         data.getSuccessByProbes(name), 
                                                         data.getPartial(name),
                                                         data.getFailed(name),
                                                         data.getNonCriticalFail(name));
                txInjectors.getOrCreate(txIname).getOrCreate(name).add(elem);
            }
        }
    }

    /**
     * Collapses each backend's per-pool counters and verification statistics into single totals,
     * then appends them as one tick stamped with the controller time.
     */
    private void addBackendStats(Map<String, BackendPerformanceData> infoBe) {
        for (Map.Entry<String, BackendPerformanceData> entry : infoBe.entrySet()) {
            String beName = entry.getKey();
            BackendPerformanceData data = entry.getValue();

            long successNum = 0;
            long partialNum = 0;
            long failedNum = 0;
            long totalNum = 0;
            for (Map.Entry<String, PoolPerfomanceData> e : data.getCounts().entrySet()) {
                PoolPerfomanceData poolData = e.getValue();
                successNum += poolData.getSuccessful();
                partialNum += poolData.getPartial();
                failedNum += poolData.getFailed();
                totalNum += poolData.getTotalProcessed();
            }

            long receiptsNum = 0;
            long barcodesNum = 0;
            for (Map.Entry<String, HQStatistics> e : data.getVerificationCounts().entrySet()) {
                HQStatistics stat = e.getValue();
                receiptsNum += stat.getReceiptsNum();
                barcodesNum += stat.getBarcodesNum();
            }

            backends.getOrCreate(beName).add(new BackendTick(data.getControllerTime(),
                    successNum, partialNum, failedNum, totalNum, receiptsNum, barcodesNum));
        }
    }

    /**
     * Copies the other status's response-time data into grabbedRtData. Each copy is wrapped in a
     * new RTData, so the source's RTData objects are not shared. A name already present is
     * replaced, and names absent from the source keep their old entry.
     */
    public void grabSamples(IterationStatus status) {
        for (Map.Entry<BusinessRequestName, RTData> entry : status.rtData.entrySet()) {
            grabbedRtData.put(entry.getKey(), new RTData(entry.getValue()));
        }
    }

    /**
     * True when every check passes and the backends also processed nothing, so an idle system can
     * be told apart from one keeping pace.
     */
    public boolean isQuiescent() {
        return isOk() && totalPrIsZero;
    }

    /**
     * Base rule: an iteration counts as failed when any submit failed. The failed placeholder
     * overrides it to always return true.
     */
    public boolean isFailed() {
        return hasFailedSubmits;
    }    

    public double getActualIR() {
        return actualIR;
    }

    public double getActualPR() {
        return actualPR;
    }

    public double getTotalPR() {
        return totalPR;
    }

    /**
     * A timestamped sample. time is in controller clock units, which the rate code divides as
     * nanoseconds.
     */
    public static class Tick implements Serializable {
        private static final long serialVersionUID = 5641372634075701912L;

        /**
         * The comparator is its own Serializable class, so it can be serialized together with any
         * collection that uses it.
         */
        public static final Comparator<Tick> TIME_COMPARATOR = new TimeComparator();
        public final long time;

        public Tick(long time) {
            this.time = time;
        }

        public static final class TimeComparator implements Comparator<Tick>, Serializable {
            private static final long serialVersionUID = -7283702543569287419L;

            @Override
            public int compare(Tick o1, Tick o2) {
                return Long.compare(o1.time, o2.time);
            }
        }
    }

    /**
     * Cumulative injector counters for one request name at one controller time. Only deltas
     * between two ticks give per-interval figures.
     */
    public static class TxInjectorTick extends Tick {
        private static final long serialVersionUID = -6296272273060505717L;
        private final long successBySaturates;
        private final long successByProbes;
        private final long partial;
        private final long failed;
        private final long nonCriticalFail;

        public TxInjectorTick(long time, long successBySaturates, long successByProbes, long partial, long failed, long nonCriticalFail) {
            super(time);            
            this.successBySaturates = successBySaturates;
            this.successByProbes = successByProbes;
            this.partial = partial;
            this.failed = failed;
            this.nonCriticalFail = nonCriticalFail;
        }

        /**
         * Success combines the saturation and probe paths.
         */
        public long getSuccess() {
            return successBySaturates + successByProbes;
        }

        public long getSuccessBySaturates() {
            return successBySaturates;
        }

        public long getSuccessByProbes() {
            return successByProbes;
        }

        @Override
        public String toString() {
            // nonCriticalFail is not part of this text.
            return successBySaturates + "/" + successByProbes + "/" + partial + "/" + failed + "@" + time;
        }

        public long getPartial() {
            return partial;
        }

        public long getFailed() {
            return failed;
        }

        public long getNonCriticalFail() {
            return nonCriticalFail;
        }
    }

    /**
     * Cumulative backend counters at one controller time. computePR reads the public fields
     * directly to take deltas.
     */
    public static class BackendTick extends IterationStatus.Tick {
        private static final long serialVersionUID = -7882321702305782588L;

        public final long successNum;
        public final long partialNum;
        public final long failedNum;
        public final long totalNum;
        public final long receiptsNum;
        public final long barcodesNum;

        public BackendTick(long time, long successNum, long partialNum, long failedNum, long totalNum, long receiptsNum, long barcodesNum) {
            super(time);
            this.successNum = successNum;
            this.partialNum = partialNum;
            this.failedNum = failedNum;
            this.totalNum = totalNum;
            this.receiptsNum = receiptsNum;
            this.barcodesNum = barcodesNum;
        }

        @Override
        public String toString() {
            return successNum + "@" + time;
        }
    }

    /**
     * Tick history of one injector: one list per request name, newest tick last, in the order
     * addTxInjectorStats appended them.
     */
    private static class TxInjectorTimeline extends CreateHashMap<BusinessRequestName, List<TxInjectorTick>> {
        private static final long serialVersionUID = 1356365300049352289L;

        private final int windowSize;

        public TxInjectorTimeline(final int windowSize) {
            super(new InstanceFactory<List<TxInjectorTick>>() {
                private static final long serialVersionUID = -781837746497821929L;

                @Override
                public List<TxInjectorTick> getInstance() {
                    return new ArrayList<>();
                }
            });
            this.windowSize = windowSize;
        }

        /**
         * Returns the tick windowSize places from the end, or the oldest tick when fewer exist.
         * Example: 10 ticks with window 3 gives index 7, 2 ticks gives index 0, and an empty list
         * gives null.
         */
        public TxInjectorTick getFirst(BusinessRequestName name) {
            List<TxInjectorTick> all = getOrCreate(name);
            int size = all.size();
            return size > 0 ? all.get(size > windowSize ? size - windowSize : 0) : null;
        }

        /**
         * Oldest tick regardless of the window; it is the start point for non-critical failures.
         */
        public TxInjectorTick getFirstWithoutWindow(BusinessRequestName name) {
            List<TxInjectorTick> all = getOrCreate(name);
            int size = all.size();
            return size > 0 ? all.get(0) : null;
        }

        /**
         * getOrCreate leaves an empty list behind for an unknown name, and this method then
         * returns null.
         */
        public TxInjectorTick getLast(BusinessRequestName name) {
            List<TxInjectorTick> all = getOrCreate(name);
            int size = all.size();
            return size > 0 ? all.get(size - 1) : null;
        }

        /**
         * Returns a snapshot list of the keys, so callers can iterate while getOrCreate adds new
         * names to the map.
         */
        public Collection<BusinessRequestName> getAllKeys() {
            return new ArrayList<>(keySet());
        }

        /**
         * Replaces every tick with the processor's result and keeps each list object. The new
         * ticks are built first, because changing the list while iterating it would throw
         * ConcurrentModificationException.
         */
        public void processTxInjectorTicks(UnaryFunction<TxInjectorTick, TxInjectorTick> processor) {
            for (List<TxInjectorTick> w : values()) {
                List<TxInjectorTick> newTicks = new ArrayList<>();
                for (TxInjectorTick tick : w) {
                    newTicks.add(processor.apply(tick));
                }
                w.clear();
                w.addAll(newTicks);
            }
        }
    }

    /**
     * Tick history of one backend, oldest first, using the same window rule as TxInjectorTimeline.
     */
    private static class BackendTimeline extends ArrayList<BackendTick> {
        private static final long serialVersionUID = 8240999628149592648L;

        private final int windowSize;

        public BackendTimeline(final int windowSize) {
            this.windowSize = windowSize;
        }

        /**
         * Example: 5 ticks with window 2 gives index 3; an empty list gives null.
         */
        public BackendTick getFirst() {
            int size = size();
            return size > 0 ? get(size > windowSize ? size - windowSize : 0) : null;
        }

        public BackendTick getLast() {
            int size = size();
            return size > 0 ? get(size - 1) : null;
        }
    }

    /**
     * Response-time distributions for one request name, kept as two series: scheduled and
     * submitted.
     */
    public static class RTData implements Serializable {
        private static final long serialVersionUID = -457062486863895774L;
        
        private final RTDistributionCollection scheduled;
        private final RTDistributionCollection submitted;
        
        /**
         * Builds new RTDistributionCollection objects from the source's, so adding to this RTData
         * leaves the source RTData untouched.
         */
        public RTData(RTData rtData) {
            this(new RTDistributionCollection(rtData.scheduled), new RTDistributionCollection(rtData.submitted));
        }

        public RTData() {
            this(new RTDistributionCollection(), new RTDistributionCollection());
        }
        
        public RTData(RTDistributionCollection scheduled, RTDistributionCollection submitted) {
            this.scheduled = scheduled;
            this.submitted = submitted;
        }
        
        public RTDistributionCollection getScheduled() {
            return scheduled;
        }

        public RTDistributionCollection getSubmitted() {
            return submitted;
        }
        
        /**
         * Merges each series of the other data into the matching series here; the argument is not
         * changed.
         */
        public void add(RTData data) {
            scheduled.add(data.getScheduled());
            submitted.add(data.getSubmitted());
        }
        
        public void add(RTDistributionCollection scheduled, RTDistributionCollection submitted) {
            this.scheduled.add(scheduled);
            this.submitted.add(submitted);
        }
    }

    /**
     * Injector results over one span: total* fields are counts, and speed* fields are per-second
     * rates summed over injectors and, in the aggregate, over request names.
     */
    public static class IRResult {
        public final double totalSuccessBySaturates;
        public final double totalSuccessByProbes;
        public final double totalPartial;
        public final double totalFailed;
        public final double totalNonCriticalFail;

        public final double speedSuccessSaturates;
        public final double speedSuccessProbes;
        public final double speedPartial;
        public final double speedFailed;
        public final double speedNonCriticalFail;

        public IRResult(double totalSuccessBySaturates, double totalSuccessByProbes, double totalPartial, double totalFailed, double totalNonCriticalFail, double speedSuccessSaturates, double speedSuccessProbes, double speedPartial, double speedFailed, double speedNonCriticalFail) {
            this.totalSuccessBySaturates = totalSuccessBySaturates;
            this.totalSuccessByProbes = totalSuccessByProbes;
            this.totalPartial = totalPartial;
            this.totalFailed = totalFailed;
            this.totalNonCriticalFail = totalNonCriticalFail;
            this.speedSuccessSaturates = speedSuccessSaturates;
            this.speedSuccessProbes = speedSuccessProbes;
            this.speedPartial = speedPartial;
            this.speedFailed = speedFailed;
            this.speedNonCriticalFail = speedNonCriticalFail;
        }

        public double getSuccess() {
            return totalSuccessBySaturates + totalSuccessByProbes;
        }

        /**
         * This is the success part of actualIR; update adds the partial and failed speeds to it.
         */
        public double getSpeedSuccess() {
            return speedSuccessSaturates + speedSuccessProbes;
        }
    }

    /**
     * Backend results over one span: per-second successful and total processing rates, counter
     * deltas, and barcodes per receipt.
     */
    public static class PRResult {
        public final double actualPR;
        public final double totalPR;
        public final long successNum;
        public final long partialNum;
        public final long failedNum;
        public final long receiptsNum;
        public final double avgBarcodesNum;

        public PRResult(double actualPR, double totalPR, long successNum, long partialNum, long failedNum, long receiptsNum, double avgBarcodesNum) {
            this.actualPR = actualPR;
            this.totalPR = totalPR;
            this.successNum = successNum;
            this.partialNum = partialNum;
            this.failedNum = failedNum;
            this.receiptsNum = receiptsNum;
            this.avgBarcodesNum = avgBarcodesNum;
        }
    }

}
