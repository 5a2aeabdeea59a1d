package org.dordetix.jbb.sm.advertisement;

import org.dordetix.jbb.util.JbbProperties;

/**
 * Makes the advertisement agent of the configured type.
 */
public final class AdvertisementAgentFactory {

    private AdvertisementAgentFactory() {
    }

    /**
     * Always returns a new agent; there is no shared instance.
     */
    public static AdvertisementAgent createAdvertisementAgent() {
        AdvertisementAgentType type = JbbProperties.getInstance().getAdvertisementAgentType();
        switch (type) {
        case BASIC:
            return new BasicAdvertisementAgent();
        case HQBASED:
            return new HQBasedAdvertisementAgent();
        default:
            // Reached for a type that is in the enum but not in this switch. A null type throws
            // NullPointerException at the switch instead.
            throw new IllegalArgumentException("Unknown advertisement agent type " + type);
        }
    }
}
