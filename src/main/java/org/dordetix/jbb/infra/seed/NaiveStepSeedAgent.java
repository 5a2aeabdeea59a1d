/*
 * Seeds in steps: builds properties from the global instance and sets both customer and product
 * counts to ten times MathUtil.ceil(ir, 2000), keeping the two counts equal.
 */
package org.dordetix.jbb.infra.seed;

import org.dordetix.jbb.util.JbbProperties;
import org.dordetix.jbb.util.math.MathUtil;

public class NaiveStepSeedAgent implements SeedAgent {
    @Override
    public JbbProperties getPropertiesFor(int ir) {
        JbbProperties instance = new JbbProperties(JbbProperties.getInstance());
        final int roundedIR = MathUtil.ceil(ir, 2000);
        instance.setCustomerCount( roundedIR *10);
        instance.setProductCount(roundedIR *10);
        return instance;
    }
}
