/*
 * Builds the IRDecider for a decider type and reads that decider's sizing parameters from the
 * JbbProperties singleton when it is built. The no-argument form also takes the type itself from
 * those properties, so each call reflects the current property values.
 */
package org.dordetix.jbb.infra.txinjector.irdecider;

import org.dordetix.jbb.util.JbbProperties;

public class IRDeciderFactory {

    /**
     * Holds only static factory methods, so it is never instantiated.
     */
    private IRDeciderFactory() {
    }

    public static IRDecider getIRDecider() {
        return getIRDecider(JbbProperties.getInstance().getIRDeciderType());
    }

    public static IRDecider getIRDecider(IRDeciderType type) {
        switch (type) {
            case SIEVE:
                return new SieveIRDecider();
            case CONST_COUNT:
                return new ConstBatchCountIRDecider(JbbProperties.getInstance().getIRDeciderBatchCount());
            case CONST_SIZE:
                return new ConstBatchSizeIRDecider(JbbProperties.getInstance().getIRDeciderBatchSize());
            case RANDOM_SIZE:
                return new RandomizedSizeIRDecider(JbbProperties.getInstance().getIRDeciderMinBatchSize(),
                        JbbProperties.getInstance().getIRDeciderMaxBatchSize());
            // Guards against any IRDeciderType constant that has no case above.
            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
    }
}
