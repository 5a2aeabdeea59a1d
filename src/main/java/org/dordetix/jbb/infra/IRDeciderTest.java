/*
 * Checks every IRDeciderType by asking its decider to split each IR from 0 to 9999 into a list of
 * parts, then asserting that the parts add back up to that IR.
 */
package org.dordetix.jbb.infra;

import java.util.List;

import junit.framework.Assert;

import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;
import org.dordetix.jbb.infra.txinjector.irdecider.IRDecider;
import org.dordetix.jbb.infra.txinjector.irdecider.IRDeciderFactory;
import org.dordetix.jbb.infra.txinjector.irdecider.IRDeciderType;
import org.dordetix.jbb.util.math.MathUtil;

@ComplianceTest
public class IRDeciderTest {

    @Test
    public void test(){
        for (IRDeciderType type : IRDeciderType.values()){
            testWith(type);
        }
    }

    public void testWith(IRDeciderType type){
        IRDecider decider = IRDeciderFactory.getIRDecider(type);
        for (int IR=0; IR<10000; IR++){
            List<Integer> list = null;
            try {
                list = decider.decide(IR);
            } catch (Throwable e) {
                // Any exception from decide fails the test at once and reports the IR that caused
                // it.
                Assert.fail("IR = " + IR + " " + e);
            }
            int sum = 0;
            for (Integer i : list) {
                sum += i;
            }
            // Nonzero IRs are compared through MathUtil.equals with 1e-4, while IR 0 must give a
            // sum of exactly 0.
            if (IR != 0){
                String result  = type + ", IR = " + IR + ", aIR = " + sum + ", workers = " + list.size() + " "  + list;
                Assert.assertTrue(result, MathUtil.equals(sum, IR, 1e-4));
            }else {
                Assert.assertEquals(0, sum);
            }
        }
    }
}
