package org.dordetix.jbb.core.threadpools;

import org.dordetix.jbb.core.Conventions;
import org.dordetix.jbb.core.Measurable;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.util.JbbProperties;

/**
 * The pools of one agent, one per tier from 1 to the maximum tier of the properties. Work sent from
 * a tier runs on the tier above it, so a transaction waiting for another one never waits for its own
 * pool. The pool of tier n is named {@code <agent>{Tier<n>}}, and its type comes from the properties
 * under that name.
 */
public class Tiers implements Measurable {

    private final Pool[] pools;

    public Tiers() {
        this("");
    }

    public Tiers(String agentName) {
        JbbProperties properties = JbbProperties.getInstance();
        // One slot more so the index equals the tier; slot 0 stays null. A maximum of 3 gives 4
        // slots, with pools at 1 to 3.
        pools = new Pool[properties.getMaxTiers() + 1];
        for (int tier = 1; tier < pools.length; tier++) {
            // This name is also the key for the type in the properties, so each tier of each agent
            // can choose its own type.
            String name = agentName + "{" + Conventions.getTierName(tier) + "}";
            pools[tier] = ThreadPoolFactory.newPool(name, properties.getThreadPoolTypeFor(name));
        }
    }

    /**
     * Returns the pool of the tier; a tier below 1 or above the maximum gets the nearest pool.
     */
    public Pool get(int tier) {
        // With a maximum of 3, tiers 0 and -2 get pool 1 and tier 7 gets pool 3.
        return pools[Math.max(1, Math.min(tier, pools.length - 1))];
    }

    /**
     * Returns the upper bound (exclusive) of the tiers that have a pool.
     */
    public int getMax() {
        // The maximum tier plus 1, so loops run while tier < getMax().
        return pools.length;
    }

    public void start() {
        for (int tier = 1; tier < pools.length; tier++) {
            pools[tier].start();
        }
    }

    public void shutdown() {
        for (int tier = 1; tier < pools.length; tier++) {
            pools[tier].shutdown();
        }
    }

    @Override
    public void instrument(Probe probe) {
        for (int tier = 1; tier < pools.length; tier++) {
            pools[tier].instrument(probe.getChild(Conventions.getTierName(tier)));
        }
    }

    @Override
    public void sample() {
        for (int tier = 1; tier < pools.length; tier++) {
            pools[tier].sample();
        }
    }
}
