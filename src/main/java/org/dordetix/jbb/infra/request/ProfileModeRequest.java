/*
 * An infrastructure request holding one ProfileMode, fixed at construction; getMode returns it and
 * toString uses it.
 */
package org.dordetix.jbb.infra.request;

import org.dordetix.jbb.core.probe.ProfileMode;

/**
 * Sets the profiling mode of an agent.
 */
public class ProfileModeRequest extends InfraRequest {
    private static final long serialVersionUID = -1186471357813744473L;

    private final ProfileMode mode;

    public ProfileModeRequest(ProfileMode mode) {
        this.mode = mode;
    }

    public ProfileMode getMode() {
        return mode;
    }

    @Override
    public String toString() {
        return "Profile mode " + mode;
    }
}
