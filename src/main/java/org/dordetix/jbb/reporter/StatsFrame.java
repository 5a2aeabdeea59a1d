package org.dordetix.jbb.reporter;

import org.dordetix.jbb.infra.ProfileData;

/**
 * One poll of the merged profile data of all agents, stamped by the controller.
 */
public class StatsFrame implements Frame {

    private static final long serialVersionUID = 3395637283484883313L;

    /**
     * Key under which the controller stamps each poll with its elapsed time in nanoseconds.
     */
    private static final String TIME_KEY = "controller.time";

    private final ProfileData profileData;

    public StatsFrame(ProfileData profileData) {
        this.profileData = profileData;
    }

    public ProfileData getProfileData() {
        return profileData;
    }

    /**
     * @return controller elapsed time of the poll, in nanoseconds
     */
    public long getTime() {
        // Any Number type is accepted; the value is narrowed to long.
        return ((Number) profileData.attr(TIME_KEY)).longValue();
    }

    @Override
    public Frame cleanForSubmission(CleanForSubmissionContext ctx) {
        // Only the time stamps are kept for submission.
        profileData.cleanForSubmission();
        // The same frame is returned, cleaned in place.
        return this;
    }

    @Override
    public String toString() {
        return "Stats: " + profileData;
    }
}
