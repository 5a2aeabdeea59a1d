/*
 * Checks where each kind of property may be set: plain, or with a group prefix, a JVM prefix, or
 * both. Each check parses a fresh Properties object holding a single key, then expects
 * setProperties either to accept it or to throw PropertyFormatException. Specific mode is enabled
 * before the class runs, and the singleton is reset after it.
 */
package org.dordetix.jbb.core.util;

import java.util.Properties;

import junit.framework.Assert;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.dordetix.jbb.util.JbbProperties;
import org.dordetix.jbb.util.JbbPropertiesParser;
import org.dordetix.jbb.util.PropertyFormatException;

public class PropertyAttributeTest {

    /**
     * Each prefix ends with a dot, so GROUP + name gives "GroupID.Group1.specjbb...". AGENT chains
     * the group prefix before the JVM prefix.
     */
    private final static String GROUP = "GroupID.Group1" + ".";
    private final static String JVM = "JVMID.JVM1" + ".";
    private final static String AGENT = GROUP + JVM;
    /**
     * Entity suffix appended after a multi-property name; it starts with a dot, and its braces are
     * part of the key text.
     */
    private final static String ENTITY = ".Group1.Backend.CompositeBackend{Tier1}";
    private Properties properties;

    private String propName;
    private String propValue;
    
    @BeforeClass
    public static void preInit(){
        JbbPropertiesParser.getInstance().allowSpecific();
    }    

    @AfterClass
    public static void postShutdown(){
        JbbProperties.reset();
    }

    @Test
    public void testGlobalProperty() {
        // A global property is accepted only in plain form; every prefixed form is rejected.
        propName = "specjbb.controller.type";
        propValue = "PRESET";

        allowedSetting(propName, propValue);
        invalidSetting(GROUP + propName, propValue);
        invalidSetting(JVM + propName, propValue);
        invalidSetting(AGENT + propName, propValue);
    }

    @Test
    public void testGroupProperty() {
        // A group-level property accepts a plain or group prefix, but not a JVM prefix or both
        // prefixes together.
        propName = "specjbb.txi.pergroup.count";
        propValue = String.valueOf(2);

        allowedSetting(propName, propValue);
        allowedSetting(GROUP + propName, propValue);
        invalidSetting(JVM + propName, propValue);
        invalidSetting(AGENT + propName, propValue);
    }

    @Test
    public void testAgentProperty() {
        // An agent-level property accepts all four forms.
        propName = "specjbb.backend.jvms.entities.distribution";
        propValue = "SP";

        allowedSetting(propName, propValue);
        allowedSetting(GROUP + propName, propValue);
        allowedSetting(JVM + propName, propValue);
        allowedSetting(AGENT + propName, propValue);
    }
    
    @Test
    public void testControllerIndependentProperty() {
        // Behaves like a global property: plain only.
        propName = "specjbb.comm.connect.type";
        propValue = "HTTP_GRIZZLY";

        allowedSetting(propName, propValue);
        invalidSetting(GROUP + propName, propValue);
        invalidSetting(JVM + propName, propValue);
        invalidSetting(AGENT + propName, propValue);
    }    
    
    @Test
    public void testReadonlyProperty() {
        // Read-only: rejected even in plain form.
        propName = "specjbb.group.info";
        propValue = "info";

        invalidSetting(propName, propValue);
        invalidSetting(GROUP + propName, propValue);
        invalidSetting(JVM + propName, propValue);
        invalidSetting(AGENT + propName, propValue);
    }   
    
    @Test
    public void testAgentMultiProperty() {
        propName = "specjbb.pool.count";
        propValue = String.valueOf(3);
        
        // The entity suffix is accepted with every prefix form.
        allowedSetting(propName + ENTITY, propValue);
        allowedSetting(GROUP + propName + ENTITY, propValue);
        allowedSetting(JVM + propName + ENTITY, propValue);
        allowedSetting(AGENT + propName + ENTITY, propValue);        
    }

    //--------------------------------------------------------------------------------------//
    private void invalidSetting(String name, String value) {
        // A new Properties object for each call ensures the check sees only this one key.
        properties = new Properties();
        properties.setProperty(name, value);

        try {
            JbbPropertiesParser.getInstance().setProperties(properties);
            Assert.fail("PropertyFormatException expected");
        } catch (PropertyFormatException e) {
            // that should happen
        }
    }

    /**
     * Any PropertyFormatException becomes a test failure that names the exception.
     */
    private void allowedSetting(String name, String value) {
        properties = new Properties();
        properties.setProperty(name, value);

        try {
            JbbPropertiesParser.getInstance().setProperties(properties);
        } catch (PropertyFormatException e) {
            Assert.fail("Unexpected " + e);
        }
    }

}
