package org.dordetix.jbb.util;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

/**
 * The properties the controller hands each agent: the agent's JVM settings above its own group's
 * settings, also when agents of another group have the same JVM ID.
 */
public class JbbPropertiesParserTest {

    @Test
    public void agentsOfTwoGroupsWithOneJvmIdKeepTheirOwnGroupValues() {
        JbbPropertiesParser parser = JbbPropertiesParser.getInstance();
        parser.allowSpecific();
        Properties properties = new Properties();
        properties.setProperty("GroupID.ParserG1.specjbb.sm.category.count", "15");
        properties.setProperty("JVMID.ParserJVM.specjbb.sm.category.per_product", "100");
        parser.setProperties(properties);

        JbbProperties first = parser.getPropertiesForAgent("ParserG1.Backend.ParserJVM");
        JbbProperties second = parser.getPropertiesForAgent("ParserG2.Backend.ParserJVM");
        assertEquals(15, first.getNumberOfCategories());
        assertEquals(100, first.getCategoriesPerProduct());
        assertEquals(JbbProperties.getInstance().getNumberOfCategories(), second.getNumberOfCategories());
        assertEquals(100, second.getCategoriesPerProduct());
    }
}
