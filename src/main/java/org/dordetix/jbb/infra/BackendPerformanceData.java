/*
 * Carries a backend's per-tier pool counts and per-HQ statistics, each keyed by name, alongside
 * the controller and agent times held by PerformanceData.
 */
package org.dordetix.jbb.infra;

import java.util.HashMap;
import java.util.Map;

import org.dordetix.jbb.core.threadpools.PoolPerfomanceData;
import org.dordetix.jbb.hq.HQStatistics;

/**
 * Class for performance data collection on Backend.
 *
 */
public class BackendPerformanceData extends PerformanceData {

    private static final long serialVersionUID = 5478722037657523201L;
    private Map<String, PoolPerfomanceData> processedCounts = new HashMap<String, PoolPerfomanceData>();
    /**
     * Filled through the HQStatistics overload of add and read back through getVerificationCounts.
     */
    private Map<String, HQStatistics> processedReceipts = new HashMap<String, HQStatistics>();

    public BackendPerformanceData() {

    }

    /**
     * The overload is chosen by argument type; a repeated name replaces the earlier entry.
     */
    public void add(String name, PoolPerfomanceData performanceData){
        processedCounts.put(name, performanceData);
    }

    public void add(String name, HQStatistics receiptStatistics){
        processedReceipts.put(name, receiptStatistics);
    }

    @Override
    public String toString() {
        return "BackendPerformanceData{" +
                "controller time = " + getControllerTime() +
                ", agent time = " + getAgentTime()  + ", " +
                "processedCounts = " + processedCounts +
                "processedReceipts = " + processedReceipts +
                '}';
    }

    /**
     * Both getters return the live maps, not copies.
     */
    public Map<String, PoolPerfomanceData> getCounts() {
        return processedCounts;
    }

    public Map<String, HQStatistics> getVerificationCounts() { return processedReceipts; }
}
