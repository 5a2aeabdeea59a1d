package org.dordetix.jbb.infra.seed;

import org.dordetix.jbb.util.JbbProperties;

/**
 * Seed agents allows to build custom incremental load pattern. This interface should be extended with reasonable care
 * since it allows to completely modify how database load looks like
 */
public interface SeedAgent {
    /**
     * Returns properties for database seeding for given IR
     * @param ir target IR 
     * @return properties set up for specified IR
     */
    JbbProperties getPropertiesFor(int ir);
}
