package org.dordetix.jbb.reporter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.dordetix.jbb.core.collections.CreateHashMap;
import org.dordetix.jbb.core.collections.CreateMap;
import org.dordetix.jbb.core.collections.Pair;
import org.dordetix.jbb.infra.IterationLabel;
import org.dordetix.jbb.infra.RTDistributionCollection;
import org.dordetix.jbb.infra.txinjector.BusinessRequestName;
import org.dordetix.jbb.util.InstanceFactory;

/**
 * Throughput / response-time curve: per IR (or iteration number outside the RT curve) the
 * response-time percentiles, subsampled response times, probe and success counts, overall and
 * per request name. Built once by BuildTRTTask, then only read; it is stored in the raw file, so
 * everything it holds is serializable.
 */
public class ResponseTimeCurve implements Serializable {

    /**
     * Bump this if a field changes in a way that breaks reading curves stored in older raw files.
     */
    private static final long serialVersionUID = 4125098711379214331L;

    /**
     * Percentile level to (mean, stdev) of the response time at that level, in usec.
     */
    public static class PercentileValues extends TreeMap<Integer, Pair<Double, Double>> {
        private static final long serialVersionUID = -2307925735398577519L;
    }

    /**
     * A named static class with its own serialVersionUID, so it can be serialized along with the
     * curve.
     */
    private static class PercentileValuesFactory implements InstanceFactory<PercentileValues> {
        private static final long serialVersionUID = 4863005547541226717L;

        @Override
        public PercentileValues getInstance() {
            return new PercentileValues();
        }
    }

    /**
     * Per-IR values of one request name, or of all request names together.
     */
    private static class Values implements Serializable {
        private static final long serialVersionUID = -4766218542813990102L;
        /**
         * Percentile maps are created on the first put for an IR through the factory.
         */
        private final CreateMap<Long, PercentileValues> levels = new CreateHashMap<>(new PercentileValuesFactory());
        /**
         * Each array holds at most subsampleLimit response times.
         */
        private final Map<Long, double[]> samples = new HashMap<>();
        /**
         * Per IR, the pair is (requests by probes, successful requests).
         */
        private final Map<Long, Pair<Double, Double>> probesRatio = new HashMap<>();
        private final Map<Long, Double> successes = new HashMap<>();
    }

    private final int subsampleLimit;
    private final IterationLabel iterationLabel;
    /**
     * A later status for the same IR replaces the earlier one.
     */
    private final TreeMap<Long, Boolean> statuses = new TreeMap<>();
    private final Map<Long, Double> irByProbes = new HashMap<>();
    private final Values overall = new Values();
    /**
     * Names iterate in enum declaration order; an entry exists only once a value was put for that
     * name.
     */
    private final Map<BusinessRequestName, Values> perName = new EnumMap<>(BusinessRequestName.class);
    /**
     * Null until the first setErrorMark, which means no failure was marked.
     */
    private Long errorMark;
    private String errorReason;

    public ResponseTimeCurve(int subsampleLimit, IterationLabel iterationLabel) {
        this.subsampleLimit = subsampleLimit;
        this.iterationLabel = iterationLabel;
    }

    /**
     * Only the put methods use this, so getRequestNames lists just the names that received a
     * value.
     */
    private Values values(BusinessRequestName name) {
        return perName.computeIfAbsent(name, n -> new Values());
    }

    /**
     * Values of a request name never seen stay empty and are not registered.
     */
    private Values read(BusinessRequestName name) {
        // The fresh Values is not stored, so reading never adds a name to getRequestNames.
        Values v = perName.get(name);
        return v == null ? new Values() : v;
    }

    public IterationLabel getIterationLabel() {
        return iterationLabel;
    }

    /**
     * Label of the x axis: IRs on the RT curve, iteration numbers otherwise.
     */
    public String getIrName() {
        return iterationLabel == IterationLabel.RT_CURVE ? "jOPS" : "Iteration";
    }

    public Set<BusinessRequestName> getRequestNames() {
        // EnumSet.copyOf throws IllegalArgumentException on an empty collection that is not an
        // EnumSet, hence the check.
        return perName.isEmpty() ? EnumSet.noneOf(BusinessRequestName.class) : EnumSet.copyOf(perName.keySet());
    }

    /**
     * IRs of all added statuses, ascending.
     */
    public SortedSet<Long> getIRs() {
        // A copy: callers may change it without touching the statuses.
        return new TreeSet<>(statuses.keySet());
    }

    public void addStatus(long ir, boolean ok) {
        statuses.put(ir, ok);
    }

    public boolean isOk(long ir) {
        // An IR that was never added reads as not ok, the same as one added with false.
        return Boolean.TRUE.equals(statuses.get(ir));
    }

    public void putPercentile(long ir, BusinessRequestName name, int level, double mean, double stdev) {
        // A later put for the same IR and level replaces the (mean, stdev) pair.
        values(name).levels.getOrCreate(ir).put(level, new Pair<>(mean, stdev));
    }

    public void putPercentile(long ir, int level, double mean, double stdev) {
        overall.levels.getOrCreate(ir).put(level, new Pair<>(mean, stdev));
    }

    /**
     * This is the live map, not a copy, so changes made through it go into the curve.
     */
    public CreateMap<Long, PercentileValues> getLevelsMap() {
        return overall.levels;
    }

    public CreateMap<Long, PercentileValues> getLevelsMap(BusinessRequestName name) {
        // For a name never seen, this is an empty map that the curve does not keep.
        return read(name).levels;
    }

    public PercentileValues getLevels(long ir) {
        return overall.levels.get(ir);
    }

    public PercentileValues getLevels(long ir, BusinessRequestName name) {
        return read(name).levels.get(ir);
    }

    public void putSamples(long ir, BusinessRequestName name, RTDistributionCollection samples) {
        values(name).samples.put(ir, subsample(samples));
    }

    public void putSamples(long ir, RTDistributionCollection samples) {
        overall.samples.put(ir, subsample(samples));
    }

    /**
     * At most subsampleLimit response times spread over the distribution; the unfilled zero tail
     * of a smaller distribution is cut off.
     */
    private double[] subsample(RTDistributionCollection samples) {
        // The cast cannot overflow, because the length is at most subsampleLimit. Example: with a
        // limit of 1000, 250 recorded times give 250 entries and 5000 give 1000.
        return Arrays.copyOf(samples.subsampleUnique(subsampleLimit), (int) Math.min(subsampleLimit, samples.getN()));
    }

    public double[] getSamples(long ir) {
        // Null for an IR without samples.
        return overall.samples.get(ir);
    }

    public double[] getSamples(long ir, BusinessRequestName name) {
        return read(name).samples.get(ir);
    }

    /**
     * The pair is (requests by probes, successful requests).
     */
    public void putProbesRatio(long ir, BusinessRequestName name, Pair<Double, Double> probesRatio) {
        values(name).probesRatio.put(ir, probesRatio);
    }

    public void putProbesRatio(long ir, Pair<Double, Double> probesRatio) {
        overall.probesRatio.put(ir, probesRatio);
    }

    /**
     * An IR without requests of this kind has no probes and no successes.
     */
    public Pair<Double, Double> getProbesRatio(long ir) {
        return probesRatio(overall, ir);
    }

    public Pair<Double, Double> getProbesRatio(BusinessRequestName name, long ir) {
        return probesRatio(read(name), ir);
    }

    private static Pair<Double, Double> probesRatio(Values v, long ir) {
        Pair<Double, Double> p = v.probesRatio.get(ir);
        // Each miss gets a new (0.0, 0.0) pair.
        return p == null ? new Pair<>(0.0, 0.0) : p;
    }

    public void putSuccesses(long ir, BusinessRequestName name, double successes) {
        values(name).successes.put(ir, successes);
    }

    public void putSuccesses(long ir, double successes) {
        overall.successes.put(ir, successes);
    }

    public double getSuccesses(long ir) {
        return successes(overall, ir);
    }

    public double getSuccesses(long ir, BusinessRequestName name) {
        return successes(read(name), ir);
    }

    private static double successes(Values v, long ir) {
        Double s = v.successes.get(ir);
        // 0 when no successes were recorded for the IR.
        return s == null ? 0 : s;
    }

    /**
     * A later value for the same IR replaces the earlier one.
     */
    public void purIrByProbes(long ir, double value) {
        irByProbes.put(ir, value);
    }

    public double getIrByProbes(long ir) {
        Double v = irByProbes.get(ir);
        // 0 when no value was recorded for the IR.
        return v == null ? 0 : v;
    }

    /**
     * Only the first failure counts: the mark is the IR before the first failed iteration.
     */
    public void setErrorMark(long ir) {
        if (errorMark == null) {
            errorMark = ir;
        }
    }

    public Long getErrorMark() {
        return errorMark;
    }

    public void setErrorReason(String reason) {
        // Only the first non-null reason is kept; a null argument leaves room for a later reason.
        if (errorReason == null) {
            errorReason = reason;
        }
    }

    public String getErrorReason() {
        return errorReason;
    }
}
