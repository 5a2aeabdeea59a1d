/*
 * Mutable holder handed to Frame.cleanForSubmission. It carries the master controller properties
 * and a one-way flag that records that the default properties were skipped.
 */
package org.dordetix.jbb.reporter;

import org.dordetix.jbb.util.JbbProperties;

/**
 * Context to be used in cleanForSubmission
 */
public class CleanForSubmissionContext {

    private JbbProperties masterControllerProperties;
    private boolean defaultPropertiesSkipped;

    public JbbProperties getMasterControllerProperties() {
        return masterControllerProperties;
    }

    public void setMasterControllerProperties(JbbProperties masterControllerProperties) {
         this.masterControllerProperties = masterControllerProperties;

    }

    public boolean isDefaultPropertiesSkipped() {
        return defaultPropertiesSkipped;
    }

    /**
     * The flag can only be raised; nothing here clears it once it is set.
     */
    public void setDefaultPropertiesSkipped() {
        defaultPropertiesSkipped = true;
    }

}
