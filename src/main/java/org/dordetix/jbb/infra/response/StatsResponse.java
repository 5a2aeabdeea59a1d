/*
 * Returns one ProfileData from an agent; getProfileData gives back the reference the constructor
 * received, and toString prints it with ProfileData's own text.
 */
package org.dordetix.jbb.infra.response;

import org.dordetix.jbb.core.comm.AbstractResponse;
import org.dordetix.jbb.infra.ProfileData;

/**
 * Carries the statistics an agent collected since the last reset.
 */
public class StatsResponse extends AbstractResponse {
    private static final long serialVersionUID = -4618998587264245010L;

    private final ProfileData profileData;

    public StatsResponse(ProfileData profileData) {
        this.profileData = profileData;
    }

    public ProfileData getProfileData() {
        return profileData;
    }

    @Override
    public String toString() {
        return "Stats: " + profileData;
    }
}
