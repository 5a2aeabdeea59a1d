package org.dordetix.jbb.core.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.dordetix.jbb.reporter.data.DataWriterFactory;
import org.dordetix.jbb.reporter.data.DataWriterProvider;
import org.junit.Test;

/**
 * Providers are found by name ignoring case, made once per factory, and an unknown name is an
 * error that lists the known ones.
 */
public class SpiFactoryTest {

    @Test
    public void findsProvidersByNameIgnoringCaseAndRejectsUnknownNames() {
        DataWriterFactory factory = new DataWriterFactory();
        DataWriterProvider provider = factory.get("infile");
        assertEquals("infile", provider.getName().toLowerCase());
        assertSame(provider, factory.get("INFILE"));
        try {
            factory.get("nowhere");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(provider.getName()));
        }
    }
}
