/*
 * Fills a RawResult read from a small template, stores it to a string and reads that back. The
 * template has keys for max-jOPS, the 10000 SLA and the data, but none for critical-jOPS or the
 * 25000 SLA. Those two values must therefore be missing from the output, while the comment and the
 * license line come out unchanged.
 */
package org.dordetix.jbb.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import org.dordetix.jbb.core.collections.Pair;
import org.junit.Test;

/**
 * Storing a raw result writes the template's lines with the values set on it, drops values for keys
 * the template lacks, and carries the report data in jbb2015.result.data.
 */
public class RawResultStoreTest {

    private static final String TEMPLATE = "# comment kept\n"
            + "jbb2015.test.specLicense=42\n"
            + "jbb2015.result.metric.max-jOPS=\n"
            + "jbb2015.result.SLA-10000-jOPS=\n"
            + "jbb2015.result.data=\n";

    @Test
    public void storeKeepsTemplateKeysAndFillsTheData() throws IOException {
        RawResult result = new RawResult(new StringReader(TEMPLATE));
        result.setMaxIR(500L);
        result.setCriticalIR(435L);
        result.setSLAjOPS(Arrays.asList(new Pair<>(10000, 250L), new Pair<>(25000, 500L)));
        // Stored under the data key, and read back by section and name after the round trip.
        result.getRawData().setData("MetricsComputeTask", "highBoundIR", "600");
        StringWriter out = new StringWriter();
        result.store(out);
        String stored = out.toString();

        // critical-jOPS was set but the template has no key for it, so it is not written.
        assertFalse(stored, stored.contains("critical-jOPS"));
        assertFalse(stored, stored.contains("SLA-25000"));
        RawResult back = new RawResult(new StringReader(stored));
        assertEquals("600", back.getRawData().getData("MetricsComputeTask", "highBoundIR"));
        // A name that was never set reads back as null.
        assertNull(back.getRawData().getData("MetricsComputeTask", "presetIR"));
        // Template lines keep their order. Filled values are written with spaces around "=", and a
        // line with no value set keeps its template text, as the license line does.
        assertEquals(Arrays.asList("# comment kept", "jbb2015.test.specLicense=42", "jbb2015.result.metric.max-jOPS = 500",
                "jbb2015.result.SLA-10000-jOPS = 250"), Arrays.asList(stored.split("\\R")).subList(0, 4));
    }
}
