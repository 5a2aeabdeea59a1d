/*
 * Checks that MathUtil.divideToPowers splits a number into its digits in a given base.
 */
package org.dordetix.jbb.core.util;

import java.util.Arrays;

import junit.framework.Assert;

import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;
import org.dordetix.jbb.util.math.MathUtil;

/**
 * @see MathUtil
 */
@ComplianceTest
public class MathUtilTest {
    
    @Test
    public void testPowers10() {
        // Digits come least significant first: 11 gives [1, 1] and 100 gives [0, 0, 1]. Zero still
        // yields one digit, [0].
        Assert.assertEquals("[0]", Arrays.toString(MathUtil.divideToPowers(0, 10)));
        Assert.assertEquals("[1]", Arrays.toString(MathUtil.divideToPowers(1, 10)));
        Assert.assertEquals("[2]", Arrays.toString(MathUtil.divideToPowers(2, 10)));
        Assert.assertEquals("[9]", Arrays.toString(MathUtil.divideToPowers(9, 10)));
        Assert.assertEquals("[0, 1]", Arrays.toString(MathUtil.divideToPowers(10, 10)));
        Assert.assertEquals("[1, 1]", Arrays.toString(MathUtil.divideToPowers(11, 10)));
        Assert.assertEquals("[9, 9]", Arrays.toString(MathUtil.divideToPowers(99, 10)));
        Assert.assertEquals("[0, 0, 1]", Arrays.toString(MathUtil.divideToPowers(100, 10)));
        Assert.assertEquals("[0, 0, 0, 0, 0, 1]", Arrays.toString(MathUtil.divideToPowers(100000, 10)));
    }
    
    @Test
    public void testPowers2() {
        Assert.assertEquals("[0]", Arrays.toString(MathUtil.divideToPowers(0, 2)));
        Assert.assertEquals("[1]", Arrays.toString(MathUtil.divideToPowers(1, 2)));
        // In base 2 this is binary written backwards: 4 = 100b becomes [0, 0, 1].
        Assert.assertEquals("[0, 1]", Arrays.toString(MathUtil.divideToPowers(2, 2)));
        Assert.assertEquals("[1, 1]", Arrays.toString(MathUtil.divideToPowers(3, 2)));
        Assert.assertEquals("[0, 0, 1]", Arrays.toString(MathUtil.divideToPowers(4, 2)));
        // 1023 = 2^10 - 1, so it produces exactly ten ones.
        Assert.assertEquals("[1, 1, 1, 1, 1, 1, 1, 1, 1, 1]", Arrays.toString(MathUtil.divideToPowers(1023, 2)));
    }    
    
}
