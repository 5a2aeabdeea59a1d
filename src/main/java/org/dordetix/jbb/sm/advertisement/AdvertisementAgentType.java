/*
 * Names two advertisement agent kinds as constants: BASIC and HQBASED.
 */
package org.dordetix.jbb.sm.advertisement;

public enum AdvertisementAgentType {
    BASIC,
    HQBASED;
}
