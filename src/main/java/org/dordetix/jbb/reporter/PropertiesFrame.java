package org.dordetix.jbb.reporter;

import java.util.Map;

import org.dordetix.jbb.util.JbbProperties;

/**
 * Properties of every agent and of the "Controller", keyed by agent name. The first such frame of
 * a log holds the defaults, the following ones the values of each initialization.
 */
public class PropertiesFrame implements Frame {

    private static final long serialVersionUID = 8254795613406296120L;

    private final Map<String, JbbProperties> properties;

    public PropertiesFrame(Map<String, JbbProperties> properties) {
        this.properties = properties;
    }

    public Map<String, JbbProperties> getProperties() {
        return properties;
    }

    /**
     * Keeps the defaults and the initial run values, the two maps the report reads, and drops
     * the later ones.
     */
    @Override
    public Frame cleanForSubmission(CleanForSubmissionContext ctx) {
        // The first frame of the log holds the defaults. The context records that it was seen, so
        // later frames skip this branch.
        if (!ctx.isDefaultPropertiesSkipped()) {
            ctx.setDefaultPropertiesSkipped();
            return this;
        }
        if (ctx.getMasterControllerProperties() == null) {
            // The second frame holds the initial run values. Its Controller entry is stored in the
            // context for the later frames.
            ctx.setMasterControllerProperties(properties.get("Controller"));
            return this;
        }
        // Every later frame is dropped.
        return null;
    }

    @Override
    public String toString() {
        return "Properties of " + properties.keySet();
    }
}
