package org.dordetix.jbb;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Kit validation run from the project root finds every resource and file a run and its report
 * need.
 */
public class EnvironmentTest {

    @Test
    public void kitValidationFindsEverythingARunNeeds() throws Exception {
        // System.out is swapped to capture the validation output and restored in finally, so later
        // tests print normally even if validation throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            Environment.performKitValidation(true, true);
        } finally {
            System.setOut(out);
        }
        String text = buffer.toString("UTF-8");
        // The full output is the failure message, so a missing item shows in the report.
        assertTrue(text, text.contains("resources and files a run needs are present"));
    }
}
