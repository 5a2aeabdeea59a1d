/*
 * Holds per-request-type counters and response-time distributions for a transaction injector, on
 * top of the controller and agent times inherited from PerformanceData. Each counter map is keyed
 * by BusinessRequestName, and every increment goes through getOrCreate and then inc, so a name
 * needs no registration before its first count. Both timing maps build an empty
 * RTDistributionCollection from one shared factory when a name is first asked for, and addRT
 * replaces them outright. getTypes merges the keys of all seven maps. The getters also use
 * getOrCreate rather than a plain lookup, so if that call stores what it creates, reading an
 * unseen name adds it to getTypes and to equality.
 */
package org.dordetix.jbb.infra;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.dordetix.jbb.core.collections.ConcurrentCounterMap;
import org.dordetix.jbb.core.collections.ConcurrentCreateHashMap;
import org.dordetix.jbb.core.collections.CreateMap;
import org.dordetix.jbb.infra.txinjector.BusinessRequestName;
import org.dordetix.jbb.util.InstanceFactory;

/**
 * This class contains per BRTRequest type counters for TxInjectorAgent.
 * Counts success, failed, non-critical failed transactions. Also contains response time distribution collections.
 */
public class TxInjectorPerformanceData extends PerformanceData {


    /**
     * Fixes the serialized form's version, so instances written and read by different processes
     * must agree on this value.
     */
    private static final long serialVersionUID = 5427948287050063662L;


    /**
     * Response-time distributions per request name, filled lazily by the factory or set by addRT;
     * submittedTimings below has the same shape.
     */
    private final CreateMap<BusinessRequestName, RTDistributionCollection> scheduledTimings;
    private final CreateMap<BusinessRequestName, RTDistributionCollection> submittedTimings;
    /**
     * Cumulative counts per request name; each counter map grows only when a name is first
     * incremented or read.
     */
    private final ConcurrentCounterMap<BusinessRequestName> successBySaturates = new ConcurrentCounterMap<BusinessRequestName>();
    private final ConcurrentCounterMap<BusinessRequestName> successByProbes = new ConcurrentCounterMap<BusinessRequestName>();;
    private final ConcurrentCounterMap<BusinessRequestName> partial;
    private final ConcurrentCounterMap<BusinessRequestName> failed = new ConcurrentCounterMap<BusinessRequestName>();
    private final ConcurrentCounterMap<BusinessRequestName> nonCriticalFail = new ConcurrentCounterMap<BusinessRequestName>();


    public TxInjectorPerformanceData() {
        partial = new ConcurrentCounterMap<BusinessRequestName>();
        // Anonymous factory shared by both timing maps; it declares its own serialVersionUID so it
        // can be serialized with the maps, and each call returns a new collection.
        InstanceFactory<RTDistributionCollection> factory = new InstanceFactory<RTDistributionCollection>() {
            private static final long serialVersionUID = -7144378446707839609L;

            @Override
            public RTDistributionCollection getInstance() {
                return new RTDistributionCollection();
            }
        };
        // Both maps use the same factory, but because each call builds a new instance, scheduled
        // and submitted timings of one name never share a collection through it.
        scheduledTimings = new ConcurrentCreateHashMap<BusinessRequestName, RTDistributionCollection>(factory);
        submittedTimings = new ConcurrentCreateHashMap<BusinessRequestName, RTDistributionCollection>(factory);


    }

    /**
     * Returns a fresh HashSet, so duplicates across maps collapse and changing the result leaves
     * the maps untouched; for example, A only in failed and B only in scheduledTimings gives {A,
     * B}.
     */
    public Set<BusinessRequestName> getTypes() {
        Set<BusinessRequestName> result = new HashSet<BusinessRequestName>();
        result.addAll(scheduledTimings.keySet());
        result.addAll(submittedTimings.keySet());
        result.addAll(successBySaturates.keySet());
        result.addAll(successByProbes.keySet());
        result.addAll(partial.keySet());
        result.addAll(failed.keySet());
        result.addAll(nonCriticalFail.keySet());
        return result;
    }


    /**
     * Overwrites any existing collections for this name in both maps; the parameters shadow the
     * fields, hence the explicit this.
     */
    public void addRT(BusinessRequestName name, RTDistributionCollection scheduledTimings, RTDistributionCollection submittedTimings) {
        this.scheduledTimings.put(name, scheduledTimings);
        this.submittedTimings.put(name, submittedTimings);
    }

    /**
     * Counts accumulate, so calls with 3 and then 4 make getSuccessBySaturates return 7 for that
     * name.
     */
    public void successBySaturates(BusinessRequestName name, long count) {
        successBySaturates.getOrCreate(name).inc(count);
    }

    public void successByProbe(BusinessRequestName name, long count) {
        successByProbes.getOrCreate(name).inc(count);
    }

    public void failed(BusinessRequestName name, long count) {
        failed.getOrCreate(name).inc(count);
    }

    public void nonCriticalFail(BusinessRequestName name, long count) {
        nonCriticalFail.getOrCreate(name).inc(count);
    }

    public void partial(BusinessRequestName name, long count) {
        partial.getOrCreate(name).inc(count);
    }

    /**
     * When no collection exists for the name, the factory supplies an empty one.
     */
    public RTDistributionCollection getScheduledTimings(BusinessRequestName name) {
        return scheduledTimings.getOrCreate(name);
    }

    public RTDistributionCollection getSubmittedTimings(BusinessRequestName name) {
        return submittedTimings.getOrCreate(name);
    }

    /**
     * Reads go through getOrCreate, so a name never counted still yields the value of a new
     * counter instead of a null.
     */
    public long getFailed(BusinessRequestName name) {
        return failed.getOrCreate(name).get();
    }

    public long getNonCriticalFail(BusinessRequestName name) {
        return nonCriticalFail.getOrCreate(name).get();
    }

    public long getSuccessBySaturates(BusinessRequestName name) {
        return successBySaturates.getOrCreate(name).get();
    }

    public long getSuccessByProbes(BusinessRequestName name) {
        return successByProbes.getOrCreate(name).get();
    }

    public long getPartial(BusinessRequestName name) {
        return partial.getOrCreate(name).get();
    }

    /**
     * Prints only the two times and four counter maps; partial counts and both timing maps are
     * left out, and nonCriticalFail is labelled "allowed failed".
     */
    @Override
    public String toString() {
        return "TxInjectorPerformanceData{" +
                "controller time = " + getControllerTime() +
                ", agent time = " + getAgentTime() + ", \n" +
                "success by saturates=" + successBySaturates +
                ",\n success by probes=" + successByProbes +
                ",\n failed=" + failed +
                ",\n allowed failed=" + nonCriticalFail +
                '}';
    }

    /**
     * Compares the seven maps but not the inherited controller or agent times; the getClass check
     * keeps subclasses from ever equalling this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TxInjectorPerformanceData that = (TxInjectorPerformanceData) o;

        if (failed != null ? !failed.equals(that.failed) : that.failed != null) return false;
        if (nonCriticalFail != null ? !nonCriticalFail.equals(that.nonCriticalFail) : that.nonCriticalFail != null)
            return false;
        if (successBySaturates != null ? !successBySaturates.equals(that.successBySaturates) : that.successBySaturates != null)
            return false;
        if (successByProbes != null ? !successByProbes.equals(that.successByProbes) : that.successByProbes != null)
            return false;
        if (partial != null ? !partial.equals(that.partial) : that.partial != null) return false;
        if (scheduledTimings != null ? !scheduledTimings.equals(that.scheduledTimings) : that.scheduledTimings != null)
            return false;
        if (submittedTimings != null ? !submittedTimings.equals(that.submittedTimings) : that.submittedTimings != null)
            return false;

        return true;
    }

    /**
     * Hashes exactly the seven fields equals compares, so equal objects give equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(scheduledTimings, submittedTimings, successBySaturates, successByProbes, failed, nonCriticalFail, partial);
    }
}
