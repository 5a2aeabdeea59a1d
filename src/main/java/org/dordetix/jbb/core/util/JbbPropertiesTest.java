/*
 * Exercises JbbPropertiesParser by feeding it Properties objects and reading back typed values,
 * both from the shared JbbProperties singleton and from per-agent views. Keys can be plain, or
 * prefixed with a group, a JVM, or both. Agent views resolve the most specific prefix present.
 * Multi-valued properties can add a ".SM"/".HQ" suffix. Invalid values must make setProperties
 * throw PropertyFormatException. The parser is switched into specific mode before the class runs,
 * and the singleton is reset afterwards.
 */
package org.dordetix.jbb.core.util;

import java.util.Properties;
import java.util.logging.Level;

import junit.framework.Assert;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.dordetix.jbb.sm.inventory.InventoryType;
import org.dordetix.jbb.util.JbbProperties;
import org.dordetix.jbb.util.JbbPropertiesParser;
import org.dordetix.jbb.util.PropertyFormatException;

public class JbbPropertiesTest {

    /**
     * Singleton handle, obtained once; the assertions rely on setProperties updating this same
     * instance. JUnit creates a new test object per method, so properties starts empty in each
     * test.
     */
    private JbbProperties jbbProperties = JbbProperties.getInstance();
    private Properties properties = new Properties();
    
    private final static String HOST = "somehost";
    private final static int PORT = 24001;
    private final static int SM_CATEGORY_COUNT = 8;
    private final static int SM_CATEGORY_PER_PRODUCT = 4;
    private final static int SM_INVENTORY_BUCKETS = 2;
    private final static float PERCENT = 0.5f;
    private final static boolean PROFILING = false;
    private final static InventoryType INVENTORY_TYPE = InventoryType.PARTITIONED_RANDOM;
    private final static Level LEVEL = Level.FINE;
    
    /**
     * Prefix forms: group only, JVM only, and group plus JVM. Agent names below have the form
     * group.Backend.jvm.
     */
    private final static String G1_SPECIFIC = "GroupID.G1";
    private final static String JVM1_SPECIFIC = "JVMID.JVM1";
    private final static String G1JVM1_SPECIFIC = "GroupID.G1.JVMID.JVM1";
    private final static String BACKEND_AGENT_G1JVM1 = "G1.Backend.JVM1";
    private final static String BACKEND_AGENT_G2JVM1 = "G2.Backend.JVM1";
    private final static String BACKEND_AGENT_G1JVM2 = "G1.Backend.JVM2";
    
    private final static int GROUP_SM_NUM = 15;
    private final static int GROUP_SP_NUM = 10;
    private final static int GROUP_HQ_NUM = 5;
    private final static int JVM_SP_NUM = 100;
    private final static int JVM_HQ_NUM = 50;
    private final static int AGENT_HQ_NUM = 500;
    
    private final static String SM = "SM";
    private final static String HQ = "HQ";
    private final static int WC = 2;
    private final static int WC_SM = 4;
    private final static int AGENT_WC = 6;
    private final static int AGENT_WC_SM = 8;    
    
    /**
     * Must run before any test, or group- and JVM-prefixed keys would not be accepted.
     */
    @BeforeClass
    public static void preInit(){
        JbbPropertiesParser.getInstance().allowSpecific();
    }
    
    /**
     * Clears the singleton so values set here do not leak into other test classes.
     */
    @AfterClass
    public static void postShutdown(){
        JbbProperties.reset();
    }
    
    //----------------------------------------------------------------------------------------//

    @Test
    public void testCommonSettings() {
        // Key case matters as written: some keys use "sm" and others "SM".
        properties.setProperty("specjbb.controller.host", HOST);
        properties.setProperty("specjbb.controller.port", String.valueOf(PORT));
        properties.setProperty("specjbb.sm.category.count", String.valueOf(SM_CATEGORY_COUNT));
        properties.setProperty("specjbb.sm.category.per_product", String.valueOf(SM_CATEGORY_PER_PRODUCT));
        properties.setProperty("specjbb.SM.inventory.buckets", String.valueOf(SM_INVENTORY_BUCKETS));
        properties.setProperty("specjbb.PercentageOfProductsToUniformBias", String.valueOf(PERCENT));
        properties.setProperty("specjbb.profiling.backend", String.valueOf(PROFILING));
        properties.setProperty("specjbb.SM.inventory.type", INVENTORY_TYPE.toString());
        properties.setProperty("specjbb.logLevel", LEVEL.toString());
        
        // All values are parsed and validated here, before any getter is called.
        JbbPropertiesParser.getInstance().setProperties(properties);
        
        Assert.assertEquals(HOST, jbbProperties.getControllerHostname());
        Assert.assertEquals(PORT, jbbProperties.getControllerPort());
        Assert.assertEquals(SM_CATEGORY_COUNT, jbbProperties.getNumberOfCategories());
        Assert.assertEquals(SM_CATEGORY_PER_PRODUCT, jbbProperties.getCategoriesPerProduct());
        Assert.assertEquals(SM_INVENTORY_BUCKETS, jbbProperties.getNumberOfInventoryBuckets());
        Assert.assertEquals(PERCENT, jbbProperties.getPercentageOfProductsToUniformBias());
        Assert.assertEquals(PROFILING, jbbProperties.isBackendProfilingEnabled());        
        Assert.assertEquals(INVENTORY_TYPE, jbbProperties.getSupermarketInventoryType());
        Assert.assertEquals(LEVEL, jbbProperties.getLogLevel());
    }    
    
    @Test
    public void testAgentSpecificSettings() {
        properties.setProperty("specjbb.sm.category.count", String.valueOf(SM_CATEGORY_COUNT));
        properties.setProperty("specjbb.sm.category.per_product", String.valueOf(SM_CATEGORY_PER_PRODUCT));
        properties.setProperty("specjbb.SM.inventory.buckets", String.valueOf(SM_INVENTORY_BUCKETS));
        // group specific
        properties.setProperty(G1_SPECIFIC + "." + "specjbb.sm.category.count", String.valueOf(GROUP_SM_NUM));
        properties.setProperty(G1_SPECIFIC + "." + "specjbb.sm.category.per_product", String.valueOf(GROUP_SP_NUM));
        // jvm specific
        properties.setProperty(JVM1_SPECIFIC + "." + "specjbb.sm.category.per_product", String.valueOf(JVM_SP_NUM));
        properties.setProperty(G1_SPECIFIC + "." + "specjbb.SM.inventory.buckets", String.valueOf(GROUP_HQ_NUM));
        properties.setProperty(JVM1_SPECIFIC + "." + "specjbb.SM.inventory.buckets", String.valueOf(JVM_HQ_NUM));
        // agent specific
        properties.setProperty(G1JVM1_SPECIFIC + "." + "specjbb.SM.inventory.buckets", String.valueOf(AGENT_HQ_NUM));
        
        JbbPropertiesParser.getInstance().setProperties(properties);
        
        //general
        Assert.assertEquals(SM_CATEGORY_COUNT, jbbProperties.getNumberOfCategories());
        Assert.assertEquals(SM_CATEGORY_PER_PRODUCT, jbbProperties.getCategoriesPerProduct());
        Assert.assertEquals(SM_INVENTORY_BUCKETS, jbbProperties.getNumberOfInventoryBuckets());
        
        //agent specific
        JbbProperties agentProperties = JbbPropertiesParser.getInstance().getPropertiesForAgent(BACKEND_AGENT_G1JVM1);
        Assert.assertEquals(GROUP_SM_NUM, agentProperties.getNumberOfCategories());
        Assert.assertEquals(JVM_SP_NUM, agentProperties.getCategoriesPerProduct());
        Assert.assertEquals(AGENT_HQ_NUM, agentProperties.getNumberOfInventoryBuckets());
        //agent specific - in the same jvm but other group
        agentProperties = JbbPropertiesParser.getInstance().getPropertiesForAgent(BACKEND_AGENT_G2JVM1);
        Assert.assertEquals(SM_CATEGORY_COUNT, agentProperties.getNumberOfCategories());
        Assert.assertEquals(JVM_SP_NUM, agentProperties.getCategoriesPerProduct());
        Assert.assertEquals(JVM_HQ_NUM, agentProperties.getNumberOfInventoryBuckets());
        //agent specific - in the same group but other jvm
        agentProperties = JbbPropertiesParser.getInstance().getPropertiesForAgent(BACKEND_AGENT_G1JVM2);
        Assert.assertEquals(GROUP_SM_NUM, agentProperties.getNumberOfCategories());
        Assert.assertEquals(GROUP_SP_NUM, agentProperties.getCategoriesPerProduct());
        Assert.assertEquals(GROUP_HQ_NUM, agentProperties.getNumberOfInventoryBuckets());
    }
    
    @Test
    public void testMultiPropertySettings() {
        //out of the box - both properties are ok and have some particular values
        Assert.assertNotNull(jbbProperties.getWorkerPoolCountFor(SM));
        Assert.assertNotNull(jbbProperties.getWorkerPoolCountFor(HQ));
        //add sign of multi property dynamics
        properties.setProperty("specjbb.pool.count", String.valueOf(WC));
        JbbPropertiesParser.getInstance().setProperties(properties);
        
        Assert.assertEquals(WC, jbbProperties.getWorkerPoolCountFor(SM));
        Assert.assertEquals(WC, jbbProperties.getWorkerPoolCountFor(HQ));
        //add a specific value for the property
        properties.setProperty("specjbb.pool.count" + "." + SM, String.valueOf(WC_SM));
        JbbPropertiesParser.getInstance().setProperties(properties);
        
        Assert.assertEquals(WC_SM, jbbProperties.getWorkerPoolCountFor(SM));
        Assert.assertEquals(WC, jbbProperties.getWorkerPoolCountFor(HQ));
        //add an agent-specific value for the property
        properties.setProperty(JVM1_SPECIFIC + "." + "specjbb.pool.count" + "." + SM, String.valueOf(AGENT_WC));
        JbbPropertiesParser.getInstance().setProperties(properties);
        
        JbbProperties agentProperties = JbbPropertiesParser.getInstance().getPropertiesForAgent(BACKEND_AGENT_G1JVM1);
        // The JVM-specific ".SM" value 6 replaces the plain ".SM" value 4; HQ still gets the plain
        // value 2.
        Assert.assertEquals(AGENT_WC, agentProperties.getWorkerPoolCountFor(SM));
        Assert.assertEquals(WC, agentProperties.getWorkerPoolCountFor(HQ));
        //add an agent-specific Multivalue for the property - so the property have specific value just for the agent
        properties.setProperty(JVM1_SPECIFIC + "." + "specjbb.pool.count", String.valueOf(AGENT_WC));
        JbbPropertiesParser.getInstance().setProperties(properties);
        
        agentProperties = JbbPropertiesParser.getInstance().getPropertiesForAgent(BACKEND_AGENT_G1JVM1);
        Assert.assertEquals(AGENT_WC, agentProperties.getWorkerPoolCountFor(SM));
        Assert.assertEquals(AGENT_WC, agentProperties.getWorkerPoolCountFor(HQ));
        //add a more specific agent-multivalue
        properties.setProperty(JVM1_SPECIFIC + "." + "specjbb.pool.count" + "." + SM, String.valueOf(AGENT_WC_SM));
        JbbPropertiesParser.getInstance().setProperties(properties);
        
        agentProperties = JbbPropertiesParser.getInstance().getPropertiesForAgent(BACKEND_AGENT_G1JVM1);
        Assert.assertEquals(AGENT_WC_SM, agentProperties.getWorkerPoolCountFor(SM));
        Assert.assertEquals(AGENT_WC, agentProperties.getWorkerPoolCountFor(HQ));
    }
    
    //----------------------------------------------------------------------------------------//
    
    @Test
    public void invalidSetting1() {
        // Non-numeric text for an integer key is rejected.
        invalidProperty("specjbb.controller.port", "bad non-numeric value");
    }

    @Test
    public void invalidSetting2() {
        // A negative category count is rejected, so range checks apply and not only parsing.
        invalidProperty("specjbb.sm.category.count", "-1");
    }

    @Test
    public void invalidSetting3() {
        // A malformed decimal must fail rather than be partly parsed.
        invalidProperty("specjbb.PercentageOfProductsToUniformBias", "0,,5");
    }

    @Test
    public void invalidSetting4() {
        // Unknown java.util.logging level names are rejected.
        invalidProperty("specjbb.logLevel", "BAD_LEVEL");
    }    

    @Test
    public void invalidSettings5() {
        // Enum validation also applies to a JVM-prefixed key.
        invalidProperty(JVM1_SPECIFIC + "." + "specjbb.SM.inventory.type", "BAD_INVENTORY_TYPE");
    }
    
    @Test
    public void invalidSettings6() {
        // The value of a suffixed multi-property key is validated like its base key.
        invalidProperty("specjbb.pool.count" + "." + SM, "bad non-numeric value");
    }    
    
    /**
     * Adds the one bad key to this test's otherwise empty properties. fail is reached only when
     * setProperties returns normally; the catch block accepts nothing but PropertyFormatException.
     */
    private void invalidProperty(String name, String value) {
        properties.setProperty(name, value);

        try {
            JbbPropertiesParser.getInstance().setProperties(properties);
            Assert.fail("PropertyFormatException expected");
        } catch (PropertyFormatException e) {
            // that should happen
        }
    }

}
