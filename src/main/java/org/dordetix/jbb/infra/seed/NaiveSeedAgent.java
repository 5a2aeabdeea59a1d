/*
 * Seeds linearly: builds properties from the global instance and sets both customer and product
 * counts to (ir + 1) * 10, so ir 0 gives 10 and ir 99 gives 1000.
 */
package org.dordetix.jbb.infra.seed;

import org.dordetix.jbb.util.JbbProperties;

public class NaiveSeedAgent implements SeedAgent {
    @Override
    public JbbProperties getPropertiesFor(int ir) {
        JbbProperties instance = new JbbProperties(JbbProperties.getInstance());
        instance.setCustomerCount((ir +1)*10);
        instance.setProductCount((ir +1)*10);
        return instance;
    }
}
