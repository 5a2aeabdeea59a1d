/*
 * Disables load-dependent seeding: ignores ir and returns properties built from the global
 * instance without changes.
 */
package org.dordetix.jbb.infra.seed;

import org.dordetix.jbb.util.JbbProperties;

public class NoneSeedAgent implements SeedAgent {
    @Override
    public JbbProperties getPropertiesFor(int ir) {
        return new JbbProperties(JbbProperties.getInstance());
    }
}
