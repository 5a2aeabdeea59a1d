package org.dordetix.jbb.reporter.data;

import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.reporter.Frame;

/**
 * Carries one frame of the run data to a client that attached for a live view.
 */
public class DemoRequest extends AbstractRequest {
    private static final long serialVersionUID = -1016786935302364271L;

    /**
     * This travels inside the request, so the frame is serialized with it.
     */
    private final Frame frame;

    public DemoRequest(Frame frame) {
        this.frame = frame;
    }

    public Frame getFrame() {
        return frame;
    }
}
