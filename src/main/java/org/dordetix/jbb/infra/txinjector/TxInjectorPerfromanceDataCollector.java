/*
 * Gathers per-request-type counters and response-time samples during a measurement interval and
 * turns them into a TxInjectorPerformanceData result. ensureCapacity must run for a type before
 * addRT or addDiscardedRT, because it creates that type's RTCollector and subsample size.
 * Recording appends points under each collector's lock, while counts go into counter maps. get
 * copies the counters and can also snapshot the timings, merge each type's buffers, sort them by
 * scheduled and then by submitted time, and fill gaps left by discarded requests from neighbouring
 * valid samples. purgeRT only rewinds the collectors; reset also clears the counters.
 */
package org.dordetix.jbb.infra.txinjector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.dordetix.jbb.core.Topology;
import org.dordetix.jbb.core.collections.ConcurrentCounterMap;
import org.dordetix.jbb.core.collections.Pair;
import org.dordetix.jbb.infra.RTDistributionCollection;
import org.dordetix.jbb.infra.TxInjectorPerformanceData;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Collects performance data regarding RT, failed, nonCriticalFail, etc. Used to collect data for measurement interval.
 * 
 */
public class TxInjectorPerfromanceDataCollector {

    /**
     * Per-type share of the driver sample buffer, never below 100, set by ensureCapacity and
     * unboxed by getRT for every type in timings.
     */
    private final Map<BusinessRequestName, Integer> subsampleSize;
    /**
     * addRT and addDiscardedRT look up a collector here without a check, so a type never passed to
     * ensureCapacity fails on a null collector.
     */
    private final Map<BusinessRequestName, RTCollector> timings;
    private final ConcurrentCounterMap<BusinessRequestName> successBySaturates = new ConcurrentCounterMap<>();
    private final ConcurrentCounterMap<BusinessRequestName> successByProbes = new ConcurrentCounterMap<>();
    private final ConcurrentCounterMap<BusinessRequestName> partial;
    private final ConcurrentCounterMap<BusinessRequestName> failed = new ConcurrentCounterMap<>();
    private final ConcurrentCounterMap<BusinessRequestName> nonCriticalFail = new ConcurrentCounterMap<>();

    public TxInjectorPerfromanceDataCollector() {
        partial = new ConcurrentCounterMap<>();
        timings = new ConcurrentHashMap<>();
        subsampleSize = new ConcurrentHashMap<>();
    }

    /**
     * Prepair internal buffers based on expected data rates and expected measurement interval time
     *
     * @param mix - requests mix for prediction
     * @param capacity - maximum expected number of requests processed per unit of duration
     * @param maxDuration - maximum expected duration for measurement interval
     */
    public void ensureCapacity(Map<BusinessRequestName, Double> mix, int capacity, int maxDuration) {
        // Splits the configured driver buffer size across the TxI names, with a floor of 1000. For
        // example, 20000 over 4 names gives 5000, and 20000 over 40 names gives 1000.
        int totalSubsampleSize = Math.max(JbbProperties.getInstance().getDriversSampleBufferSize() / new Topology().getTXInames().size(), 1000);
        // capacity now means the expected request count for the whole interval; for example, 50
        // per unit times 60 units gives 3000.
        capacity *= maxDuration;
        for (Map.Entry<BusinessRequestName, Double> entry : mix.entrySet()) {
            // With weight 0.3 and a total of 5000, the subsample size is 1500; any weight that
            // would give less than 100 is raised to 100.
            subsampleSize.put(entry.getKey(), (int) Math.max(100, totalSubsampleSize * entry.getValue()));
            // With 3000 expected requests and weight 0.3, the collector holds 900 points per
            // chunk, never fewer than 1.
            int brCapacity = Math.max(1, (int) (capacity * entry.getValue()));
            // An existing collector that is large enough is kept, so its recorded points and
            // allocated chunks survive repeated calls. A smaller one is replaced, and its points
            // are dropped.
            if (timings.containsKey(entry.getKey()) && timings.get(entry.getKey()).getBufferSize() >= brCapacity) {
                // skip to keep values in buffer
                continue;
            }
            timings.put(entry.getKey(), new RTCollector(brCapacity));
        }
    }

    public void addRT(BusinessRequestName name, long scheduledAt, long submittedAt, long responseReceivedAt) {
        timings.get(name).addRT(scheduledAt, submittedAt, responseReceivedAt);
    }

    public void addDiscardedRT(BusinessRequestName name, long scheduledAt, long discardedAt) {
        // A responseReceivedAt of 0 is the marker RTPoint.isDiscarder checks, and the discard time
        // takes the submitted slot.
        timings.get(name).addRT(scheduledAt, discardedAt, 0);
    }

    /**
     * Only the collectors' counts go back to zero; their chunks and point objects stay allocated
     * for reuse.
     */
    public void purgeRT() {
        for (RTCollector rc : timings.values()) {
            rc.reset();
        }
    }

    public void reset() {
        successBySaturates.clear();
        successByProbes.clear();
        failed.clear();
        nonCriticalFail.clear();
        partial.clear();
        purgeRT();
    }

    public void successBySaturates(BusinessRequestName name, long count) {
        this.successBySaturates.getOrCreate(name).inc(count);
    }

    public void successByProbe(BusinessRequestName name) {
        this.successByProbes.getOrCreate(name).inc(1);
    }

    public void failed(BusinessRequestName name, long count) {
        this.failed.getOrCreate(name).inc(count);
    }

    public void nonCriticalFail(BusinessRequestName name, long count) {
        this.nonCriticalFail.getOrCreate(name).inc(count);
    }

    public void partial(BusinessRequestName name, long count) {
        this.partial.getOrCreate(name).inc(count);
    }

    /**
     * Every collector is snapshotted first, and each lock is held only while chunk references and
     * counts are gathered. The sorting and gap filling then run outside the locks.
     */
    public void getRT(TxInjectorPerformanceData result) {
        boolean isDumpScheduled = JbbProperties.getInstance().isDumpScheduledRT();
        boolean isDumpSubmitted = JbbProperties.getInstance().isDumpSubmittedRT();
        
        Map<BusinessRequestName, List<Pair<RTPoint[], Integer>>> timingsSnapshot = new HashMap<>();
        //make snapshot of data
        for (BusinessRequestName key : timings.keySet()) {
            timingsSnapshot.put(key, timings.get(key).snapshot());
        }

        //here we do heavy processing
        for (Map.Entry<BusinessRequestName, List<Pair<RTPoint[], Integer>>> entry : timingsSnapshot.entrySet()) {
            BusinessRequestName key = entry.getKey();
            int reqSubsampleSize = subsampleSize.get(key);
            // The same merged array is processed twice. The first pass sorts it by scheduled time
            // and the second re-sorts it by submitted time, so each distribution sees its own
            // ordering.
            Pair<RTPoint[], Integer> combineTiming = combineTiming(entry.getValue());
            //two phase averaging and accounting of discarded values
            result.addRT(key,
                processData(key, scheduledAccessor, combineTiming, reqSubsampleSize, isDumpScheduled),
                processData(key, submittedAccessor, combineTiming, reqSubsampleSize, isDumpSubmitted));
        }
    }

    /**
     * Counters are read but never cleared here; only reset clears them. RT is computed only when
     * requestRT is set, and purgeRT then rewinds the collectors after the result is built.
     */
    public TxInjectorPerformanceData get(boolean purgeRT, boolean requestRT) {
        TxInjectorPerformanceData result = new TxInjectorPerformanceData();

        for (BusinessRequestName key : successBySaturates.keySet()) {
            result.successBySaturates(key, successBySaturates.get(key).get());
        }
        for (BusinessRequestName key : successByProbes.keySet()) {
            result.successByProbe(key, successByProbes.get(key).get());
        }
        for (BusinessRequestName key : partial.keySet()) {
            result.partial(key, partial.get(key).get());
        }
        for (BusinessRequestName key : failed.keySet()) {
            result.failed(key, failed.get(key).get());
        }
        for (BusinessRequestName key : nonCriticalFail.keySet()) {
            result.nonCriticalFail(key, nonCriticalFail.get(key).get());
        }
        if (requestRT) {
            getRT(result);
        }

        if (purgeRT) {
            purgeRT();
        }
        return result;
    }

    /**
     * No chunks gives an empty pair. A single chunk is returned as is, without a copy, so the
     * later sort reorders the collector's own array. Several chunks have their used prefixes
     * copied into one array; for example, counts 900 and 250 give 1150 points.
     */
    private Pair<RTPoint[], Integer> combineTiming(List<Pair<RTPoint[], Integer>> timing) {
        if (timing == null || timing.isEmpty()) {
            return new Pair<>(new RTPoint[0], 0);
        }
        if (timing.size() == 1) {
            return timing.get(0);
        }
        int totalSize = 0;
        for (Pair<RTPoint[], Integer> p : timing) {
            totalSize += p.right;
        }

        RTPoint[] buffer = new RTPoint[totalSize];
        int c = 0;
        for (Pair<RTPoint[], Integer> p : timing) {
            System.arraycopy(p.left, 0, buffer, c, p.right);
            c += p.right;
        }
        return new Pair<>(buffer, totalSize);
    }

    /**
     * Implements two phase averaging approach to manage discarded values
     */
    private void restoreDiscarded(RTPointAccessor accessor,
        Pair<RTPoint[], Integer> timing,
        RTDistributionCollection result,
        int discardedBeginIdx, int discardedEndIdx,
        boolean isDump) {

        // The left group holds the valid points that share the timestamp of the point just before
        // the run, scanning backwards until a different timestamp appears. When called from
        // processData, that point is always valid.
        SummaryStatistics left = new SummaryStatistics();
        // prevTs and curTs stay 0 when the run touches the start or end of the array; the branches
        // below read 0 as meaning there is no neighbour on that side.
        long prevTs = 0;
        if (discardedBeginIdx > 0) {
            prevTs = accessor.getTimestamp(timing.left[discardedBeginIdx - 1]);
            //gather stats for left group
            for (int j = discardedBeginIdx - 1; j >= 0; j--) {
                if (accessor.getTimestamp(timing.left[j]) != prevTs) {
                    break;
                }
                if (!timing.left[j].isDiscarder()) {
                    left.addValue(accessor.getRT(timing.left[j]));
                }
            }
        }
        //gather stats for right group
        SummaryStatistics right = new SummaryStatistics();
        // The right group starts at discardedEndIdx, which is the first valid point after the run
        // or the array length when the run reaches the end.
        long curTs = 0;
        if (discardedEndIdx < timing.right) {
            curTs = accessor.getTimestamp(timing.left[discardedEndIdx]);
            for (int j = discardedEndIdx; j < timing.right; j++) {
                if (accessor.getTimestamp(timing.left[j]) != curTs) {
                    break;
                }
                if (!timing.left[j].isDiscarder()) {
                    right.addValue(accessor.getRT(timing.left[j]));
                }
            }
        }

        //here insert proper values
        if (prevTs == 0) {
            if (curTs == 0) {
                //no valid values on either side
                return;
            } else {
                //we have discarded interval in the beginning then we return right value
                int val = (int) Math.round(right.getMean());
                result.add(val, discardedEndIdx - discardedBeginIdx);
                if (isDump) {
                    dump(curTs, val, discardedEndIdx - discardedBeginIdx, true);
                }
            }
        } else if (curTs == 0) {
            //we have discarded interval in the end
            int val = (int) Math.round(left.getMean());
            result.add(val, discardedEndIdx - discardedBeginIdx);
            if (isDump) {
                dump(curTs, val, discardedEndIdx - discardedBeginIdx, true);
            }
        } else if (curTs == prevTs) {
            //we have discarded events in the middle
            //it is case of counter interval, just add one value equal to mean
            int val = (int) Math.round((left.getSum() + right.getSum()) / (left.getN() + right.getN()));
            result.add(val, discardedEndIdx - discardedBeginIdx);
            if (isDump) {
                dump(curTs, val, discardedEndIdx - discardedBeginIdx, true);
            }
        } else {
            //We have cases like discarded values in between
            //we will use linear dependency model on passed time for each discarded event
            double leftVal = left.getMean();
            double rightVal = right.getMean();
            for (int j = discardedBeginIdx; j < discardedEndIdx; j++) {
                long dts = accessor.getTimestamp(timing.left[j]);
                // Each point is interpolated linearly by its own timestamp. For example, with
                // prevTs 1000 and mean 200, and curTs 2000 and mean 400, a point at 1250 gets
                // (200*750 + 400*250)/1000 = 250.
                int val = (int) Math.round((leftVal * (curTs - dts) + rightVal * (dts - prevTs)) / (curTs - prevTs));
                result.add(val);
                if (isDump) {
                    dump(curTs, val, 1, true);
                }
            }
        }
    }

    private RTDistributionCollection processData(BusinessRequestName key, final RTPointAccessor accessor, Pair<RTPoint[], Integer> timing, int subsampleSize, boolean isDump) {
        if (isDump) {
            System.err.println("Dump RT for request " + key.getLongName());
        }
        // Points are sorted by the accessor's timestamp, and on equal timestamps valid points come
        // before discarded ones, because false compares lower than true.
        Arrays.sort(timing.left, 0, timing.right, new Comparator<RTPoint>() {
            @Override
            public int compare(RTPoint p1, RTPoint p2) {
                int r = Long.compare(accessor.getTimestamp(p1), accessor.getTimestamp(p2));
                return r == 0 ? Boolean.compare(p1.isDiscarder(), p2.isDiscarder()) : r;
            }
        });

        RTDistributionCollection result = new RTDistributionCollection();
        int discardedBeginIdx = -1;
        int discardedEndIdx = -1;
        for (int i = 0; i < timing.right; i++) {
            //complete discarded sequence if present
            if (discardedEndIdx >= 0) {
                restoreDiscarded(accessor, timing, result, discardedBeginIdx, discardedEndIdx, isDump);
                discardedEndIdx = -1;
                discardedBeginIdx = -1;
            }
            RTPoint p = timing.left[i];
            if (p.isDiscarder()) {
                if (discardedBeginIdx < 0) {
                    discardedBeginIdx = i;
                }
            } else {
                int val = accessor.getRT(p);
                if (isDump) {
                    dump(accessor.getTimestamp(p), val, 1, false);
                }
                result.add(val);
                if (discardedBeginIdx >= 0) {
                    discardedEndIdx = i;
                }
            }
        }
        //process last measurement interval if required
        if (discardedBeginIdx >= 0) {
            // This covers two cases. A run closed by the final point still needs its restore call,
            // and a run reaching the end uses the array length, so only the left group fills it.
            restoreDiscarded(accessor, timing, result, discardedBeginIdx, discardedEndIdx < 0 ? timing.right : discardedEndIdx, isDump);
        }

        return result;
    }

    private void dump(long timestamp, int val, int count, boolean isDiscarded) {
        for (int i = 0; i < count; ++i) {
            // Writes one "timestamp;rt" line to standard error for each counted value, adding
            // ";discarded" when the value was filled in.
            System.err.println("" + timestamp + ";" + val + (isDiscarded ? ";discarded" : ""));
        }
    }

    /**
     * Describes points where RT has to be extracted.
     */
    private static class RTPoint {

        /**
         * Timestamps are read as nanoseconds, since getRT converts their difference with
         * TimeUnit.NANOSECONDS.
         */
        private long scheduledAt;
        private long submittedAt;
        private long responseReceivedAt;

        public RTPoint(long scheduledAt, long submittedAt, long responseReceivedAt) {
            set(scheduledAt, submittedAt, responseReceivedAt);
        }

        public final void set(long scheduledAt, long submittedAt, long responseReceivedAt) {
            this.scheduledAt = scheduledAt;
            this.submittedAt = submittedAt;
            this.responseReceivedAt = responseReceivedAt;
        }

        public boolean isDiscarder() {
            // A response time of 0 marks a request that was discarded rather than answered;
            // addDiscardedRT stores exactly this.
            return responseReceivedAt == 0;
        }

        @Override
        public String toString() {
            return "[" + scheduledAt + "," + submittedAt + "," + responseReceivedAt + "]";
        }
    }

    /**
     * Used to collect timings for request processing.
     */
    private static class RTCollector {

        /**
         * The chunks are fixed in size. The first is pre-filled with reusable points; later chunks
         * start empty, and their points are created on first use.
         */
        private final List<RTPoint[]> buffers;
        private final int bufferSize;
        /**
         * count is the number of used slots across all chunks; reset only sets it back to zero.
         */
        private int count;
        private final Lock lock;

        public RTCollector(int bufferSize) {
            this.bufferSize = bufferSize;
            this.count = 0;
            this.lock = new ReentrantLock();
            this.buffers = new ArrayList<>();
            RTPoint[] buffer = new RTPoint[bufferSize];
            for (int i = 0; i < bufferSize; ++i) {
                buffer[i] = new RTPoint(0, 0, 0);
            }
            this.buffers.add(buffer);
        }

        public void addRT(long scheduledAt, long submittedAt, long responseReceivedAt) {
            lock.lock();
            try {
                // A new chunk is added once every slot is used; for example, with bufferSize 900
                // the 901st point goes to the second chunk at index 0.
                if (count >= buffers.size() * bufferSize) {
                    buffers.add(new RTPoint[bufferSize]);
                }
                RTPoint[] batch = buffers.get(count / bufferSize);
                int pos = count % bufferSize;
                // After a reset, slots that already hold point objects are overwritten in place
                // rather than reallocated.
                if (batch[pos] == null) {
                    batch[pos] = new RTPoint(scheduledAt, submittedAt, responseReceivedAt);
                } else {
                    batch[pos].set(scheduledAt, submittedAt, responseReceivedAt);
                }
                ++count;
            } finally {
                lock.unlock();
            }
        }

        public void reset() {
            lock.lock();
            try {
                count = 0;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Returns references to the live chunks together with how many points each one holds. For
         * example, count 2050 with size 900 gives pairs of 900, 900 and 250.
         */
        public List<Pair<RTPoint[], Integer>> snapshot() {
            List<Pair<RTPoint[], Integer>> list = new ArrayList<>();
            lock.lock();
            try {
                int i = 0;
                for (i = 0; i < count / bufferSize; ++i) {
                    list.add(new Pair<>(buffers.get(i), bufferSize));
                }
                int tail = count % bufferSize;
                if (tail > 0) {
                    list.add(new Pair<>(buffers.get(i), tail));
                }
            } finally {
                lock.unlock();
            }
            return list;
        }

        public int getBufferSize() {
            return bufferSize;
        }
    }

    private abstract static class RTPointAccessor {

        public abstract long getTimestamp(RTPoint p);

        public int getRT(RTPoint p) {
            // The nanosecond difference from the chosen timestamp is converted to whole
            // microseconds and cast to int; for example, 5,000,000 ns gives 5000.
            return (int) TimeUnit.NANOSECONDS.toMicros(p.responseReceivedAt - getTimestamp(p));
        }

    }

    /**
     * Measures from scheduledAt, so any delay between scheduling and submission counts toward the
     * RT.
     */
    private static RTPointAccessor scheduledAccessor = new RTPointAccessor() {
        @Override
        public long getTimestamp(RTPoint p) {
            return p.scheduledAt;
        }
    };
    /**
     * Measures from submittedAt, so only the time after submission counts.
     */
    private static RTPointAccessor submittedAccessor = new RTPointAccessor() {
        @Override
        public long getTimestamp(RTPoint p) {
            return p.submittedAt;
        }
    };
}
