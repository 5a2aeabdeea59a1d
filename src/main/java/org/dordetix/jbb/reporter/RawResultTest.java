/*
 * Checks that a multi-line compliance reason survives a round trip: it is set on a result loaded
 * from a template raw file, stored to a string and parsed back.
 */
package org.dordetix.jbb.reporter;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import junit.framework.Assert;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

public class RawResultTest {

    @Test
    public void testMultiline() throws IOException {
        final String complianceReason = StringUtils.join(new String[]{"Line 1", "Line 2"}, "\n");
        // The path is relative to the working directory, so the test must run where
        // ./config/template-D.raw resolves.
        final RawResult result = new RawResult(new File("./config/template-D.raw"));
        result.setComplianceReason(complianceReason);
        final StringWriter intermediate = new StringWriter();
        result.store(intermediate);
        RawResult newResult = new RawResult(new StringReader(intermediate.toString()));

        Assert.assertEquals(complianceReason, newResult.getComplianceReason());
    }
}
