/*
 * Builds a throughput/response-time curve for one iteration label from the source data's iteration
 * statuses, or returns the stored result when replaying raw data. Statuses are first filtered to
 * the label. For RT_CURVE, the filtered statuses also pass through a look-ahead iterator that
 * collapses runs of not-OK iterations at the same requested IR. Each remaining status adds
 * per-request and aggregate percentiles, success counts and probe ratios at an x value: the
 * requested IR for RT_CURVE, otherwise a 1-based iteration counter. The built curve is passed
 * through resultToRawData before being returned.
 */
package org.dordetix.jbb.reporter.tasks;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.dordetix.jbb.core.collections.Pair;
import org.dordetix.jbb.infra.IterationLabel;
import org.dordetix.jbb.infra.IterationStatus;
import org.dordetix.jbb.infra.RTDistributionCollection;
import org.dordetix.jbb.infra.txinjector.BusinessRequestName;
import org.dordetix.jbb.reporter.Reporter;
import org.dordetix.jbb.reporter.ResponseTimeCurve;
import org.dordetix.jbb.reporter.SourceData;
import org.dordetix.jbb.util.math.StatResult;

public class BuildTRTTask extends AbstractReporterResultTask<ResponseTimeCurve> {
    private static final long serialVersionUID = -8422350923099187504L;
    private final SourceData data;
    private final IterationLabel iterationLabel;

    public BuildTRTTask(Reporter reporter, SourceData data, IterationLabel iterationLabel) {
        super(reporter, "Building throughput - response time curve");
        this.data = data;
        this.iterationLabel = iterationLabel;
    }

    @Override
    protected ResponseTimeCurve innerCompute() {
        if (restoreFromRawData())
            return resultFromRawData();

        ResponseTimeCurve curve = new ResponseTimeCurve(reporter.getSubsampleLimit(), iterationLabel);
        Iterator<IterationStatus> rtCurveStatuses =
            new FilterIterator<IterationStatus>(data.getStatuses().iterator(),
                new Predicate<IterationStatus>() {
                    @Override
                    public boolean apply(IterationStatus status) {
                        return status.getLabel() == iterationLabel;
                    }
                });
        Iterator<IterationStatus> statuses;
        // A not-OK status followed by one with the same requested IR is replaced by the later one.
        // For example, IR 100 not OK, IR 100 OK, IR 200 yields only the OK IR 100 status and then
        // IR 200.
        if (iterationLabel == IterationLabel.RT_CURVE) {
            statuses =
                new LookAheadIterator<IterationStatus>(rtCurveStatuses,
                    new SubstitutePredicate<IterationStatus>() {
                        @Override
                        public boolean apply(IterationStatus prev,
                            IterationStatus t) {
                            // All iterrations with same IR, where there is ignored iteration
                            return !prev.isOk() && prev.getRequestedIR() == t.getRequestedIR();
                        }
                    });
        } else {
            statuses = rtCurveStatuses;
        }

        // Stays 0 until a status has been processed, so a failure in the first status marks the
        // error at 0.
        long previousIR=0;
        int iteration = 0;
        while (statuses.hasNext()) {
            IterationStatus status = statuses.next();
            long ir;
            RTDistributionCollection allSamples = null;
            // For labels other than RT_CURVE the x value is the position among the filtered
            // statuses: 1, 2, 3 and so on.
            if (iterationLabel == IterationLabel.RT_CURVE) {
                ir = status.getRequestedIR();
            } else {
                iteration++;
                ir = iteration;
            }
            double totalSuccess = 0;
            double totalSuccessAndPartial = 0;
            double totalProbes = 0;
            for (BusinessRequestName requestName : status.getRequestNames()) {
                IterationStatus.IRResult irResult = status.computeIR(requestName);
                double probes = irResult.totalSuccessByProbes;
                double successes = irResult.getSuccess();
                // Partial results count toward the success totals stored with putSuccesses, but
                // not toward the probe ratio, which uses successes alone.
                double successesAndPartial = successes + irResult.totalPartial;
                totalSuccessAndPartial += successesAndPartial;
                RTDistributionCollection nativeStats =
                    status.getTimingsStats(requestName, reporter.getRTprocessor());
                curve.putProbesRatio(ir, requestName, new Pair<Double, Double>(probes, successes));
                curve.putSuccesses(ir, requestName, successesAndPartial);
                // Only requests in CRITICAL_IR_WITH feed the aggregate probe totals and the
                // aggregate sample pool. Every request still gets its own entries.
                boolean criticalIRWith = Reporter.CRITICAL_IR_WITH.contains(requestName);
                if (criticalIRWith) {
                    totalSuccess += successes;
                    totalProbes += probes;
                }
                // A request with no timing samples has already had its successes and probe ratio
                // recorded; only its percentiles and samples are skipped.
                if (nativeStats.getN() == 0)
                    continue;
                if (criticalIRWith) {
                    // The first critical request with samples seeds the pool, and later ones are
                    // added to it.
                    if (allSamples == null)
                        allSamples = new RTDistributionCollection(nativeStats);
                    else
                        allSamples.add(nativeStats);
                }

                // Each configured level gets a bootstrap estimate over getBootIters iterations,
                // stored as mean and standard deviation.
                for (int level : reporter.getPercentileLevels()) {
                    StatResult result = nativeStats.getBootPercentile(level, reporter.getBootIters());
                    logLn("ir = " + ir + ", reqName = " + requestName
                        + " p" + level + " = " + result.getMean() + " [+-" + result.getStdev() + "]");
                    curve.putPercentile(ir, requestName, level,
                        result.getMean(), result.getStdev());
                }
                // Levels 0 and 100 store the exact min and max with zero deviation.
                curve.putPercentile(ir, requestName, 0, nativeStats.getMin(), 0);
                curve.putPercentile(ir, requestName, 100, nativeStats.getMax(), 0);

                curve.putSamples(ir, requestName, nativeStats);
            }
            // With no critical samples an empty collection is used, so the aggregate entries are
            // still written for this x value.
            if (allSamples == null)
                allSamples = new RTDistributionCollection();
            for (int level : reporter.getPercentileLevels()) {
                StatResult result = allSamples.getBootPercentile(level, reporter.getBootIters());
                curve.putPercentile(ir, level,
                    result.getMean(), result.getStdev());
            }
            curve.putPercentile(ir, 0, allSamples.getMin(), 0);
            curve.putPercentile(ir, 100, allSamples.getMax(), 0);

            curve.putSamples(ir, allSamples);
            curve.putProbesRatio(ir, new Pair<Double, Double>(totalProbes, totalSuccess));
            curve.purIrByProbes(ir, status.getIRCoveredByProbes());
            curve.putSuccesses(ir, totalSuccessAndPartial);
            curve.addStatus(ir, status.isOk());
            // A failure is marked at the previous x value. For example, with IR 1000 OK then IR
            // 2000 failed, the mark is 1000 and the reason is the IR 2000 status's.
            if (status.isFailed()) {
                curve.setErrorMark(previousIR);
                curve.setErrorReason(status.getFailReason());
            }
            previousIR = ir;
        }
        return resultToRawData(curve);
    }

    /**
     * current holds the element that next returns, and next holds one element read ahead. preRead
     * keeps replacing current with the following element while the predicate accepts the pair, so
     * only the last element of each accepted run survives.
     */
    public static class LookAheadIterator<T> extends ForwardingIterator<T> {
        private final SubstitutePredicate<T> predicate;
        private T current;
        private T next;

        public LookAheadIterator(Iterator<T> source, SubstitutePredicate<T> predicate) {
            super(source);
            this.predicate = predicate;
        }

        private boolean preRead() {
            if (current != null)
                return true;
            current = next;
            next = null;
            while (super.hasNext()) {
                if (current == null) {
                    current = super.next();
                } else {
                    next = super.next();
                    if (!predicate.apply(current, next))
                        return true;
                    current = next;
                    next = null;
                }
            }
            return false;
        }

        @Override
        public boolean hasNext() {
            preRead();
            // Uses current rather than preRead's result, because preRead returns false when the
            // source runs out even if it kept a last element in current.
            return current != null;
        }

        @Override
        public T next() {
            if (!preRead())
                throw new NoSuchElementException();
            T value = current;
            current = null;
            return value;
        }
    }

    public interface SubstitutePredicate<T> {
        boolean apply(T current, T next);
    }

    /**
     * Yields only the elements the predicate accepts, buffering one in current between hasNext and
     * next.
     */
    public static class FilterIterator<T> extends ForwardingIterator<T>{
        private final Predicate<T> predicate;
        private T current;

        public FilterIterator(Iterator<T> source, Predicate<T> predicate) {
            super(source);
            this.predicate = predicate;
        }

        /**
         * Reads source elements until one is accepted. A buffered element makes repeated hasNext
         * calls consume nothing more.
         */
        private boolean preRead() {
            if (current != null)
                return true;
            while (super.hasNext()) {
                T next = super.next();
                if (predicate.apply(next)) {
                    current = next;
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean hasNext() {
            preRead();
            return current != null;
        }

        @Override
        public T next() {
            if (!preRead())
                throw new NoSuchElementException();
            T value = current;
            current = null;
            return value;
        }
    }

    public interface Predicate<T> {
        boolean apply(T value);
    }

    /**
     * Passes every call to the source. The subclasses use super.hasNext and super.next as their
     * raw reads from the source.
     */
    public static class ForwardingIterator<T> implements Iterator<T> {
        private final Iterator<T> source;

        public ForwardingIterator(Iterator<T> source) {
            this.source = source;
        }

        @Override
        public boolean hasNext() {
            return source.hasNext();
        }

        @Override
        public T next() {
            return source.next();
        }

        @Override
        public void remove() {
            source.remove();
        }
    }

}
