package org.dordetix.jbb.infra.seed;

import org.dordetix.jbb.util.JbbProperties;

public class SeedAgentFactory {
    
    private SeedAgentFactory() {
    }

    /**
     * Base implementation for getting seed agent based on global settings 
     * @return seed agent controlling incremental load
     */
    public static SeedAgent getSeedAgent() {
        // Read on every call, so each call returns a new agent for the current setting.
        SeedAgentType type = JbbProperties.getInstance().getSeedAgentType();
        switch (type) {
        case NONE:
            return new NoneSeedAgent();
        case NAIVE:
            return new NaiveSeedAgent();
        case NAIVE_STEP:
            return new NaiveStepSeedAgent();
        // Reached for a type added to SeedAgentType but not to this switch.
        default:
            throw new IllegalStateException("Unknown seed agent type: " + type);
        }
    }
}
