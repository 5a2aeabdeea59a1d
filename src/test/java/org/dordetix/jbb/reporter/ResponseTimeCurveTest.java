/*
 * Checks two rules of a ResponseTimeCurve built with a limit of 10 for the RT curve phase. First,
 * the first error mark and reason are kept when later ones arrive. Second, getSamples returns at
 * most the limit, or fewer values when a step had fewer responses.
 */
package org.dordetix.jbb.reporter;

import static org.junit.Assert.assertEquals;

import org.dordetix.jbb.infra.IterationLabel;
import org.dordetix.jbb.infra.RTDistributionCollection;
import org.dordetix.jbb.util.JbbProperties;
import org.junit.After;
import org.junit.Test;

/**
 * Rules of the response-time curve the metrics and charts rest on.
 */
public class ResponseTimeCurveTest {

    @After
    public void resetProperties() {
        JbbProperties.reset();
    }

    @Test
    public void onlyTheFirstFailureSetsTheErrorMark() {
        ResponseTimeCurve curve = new ResponseTimeCurve(10, IterationLabel.RT_CURVE);
        curve.setErrorMark(300);
        curve.setErrorReason("first");
        // A second failure at a higher IR leaves both the mark and the reason as they were.
        curve.setErrorMark(500);
        curve.setErrorReason("second");
        assertEquals(Long.valueOf(300), curve.getErrorMark());
        assertEquals("first", curve.getErrorReason());
    }

    @Test
    public void samplesAreCutToTheLimitOrToTheCount() {
        ResponseTimeCurve curve = new ResponseTimeCurve(10, IterationLabel.RT_CURVE);
        RTDistributionCollection few = new RTDistributionCollection();
        few.add(1000, 3);
        RTDistributionCollection many = new RTDistributionCollection();
        // Fifty responses from 100 to 5000, more than the limit of 10.
        for (int rt = 100; rt <= 5000; rt += 100) {
            many.add(rt);
        }
        curve.putSamples(100, few);
        curve.putSamples(200, many);
        // Three responses give three samples, below the limit.
        assertEquals(3, curve.getSamples(100).length);
        assertEquals(10, curve.getSamples(200).length);
        // The sample may differ from 1000 by up to 100.
        assertEquals(1000, curve.getSamples(100)[2], 100);
    }
}
