/*
 * Checks the text parsers of the property types. Each test builds a property from a name and a
 * default, feeds parse() sample strings, and asserts either the typed result or a
 * PropertyFormatException. The numeric parsers accept decimal suffixes (K, M, G, powers of 1000)
 * and binary suffixes (Ki, Mi, Gi, powers of 1024). The range, positive and non-negative variants
 * also reject values outside their bounds. The tests share no state apart from the EPS constant.
 */
package org.dordetix.jbb.core.util;

import org.junit.Assert;
import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;
import org.dordetix.jbb.util.BooleanProperty;
import org.dordetix.jbb.util.EnumProperty;
import org.dordetix.jbb.util.FloatProperty;
import org.dordetix.jbb.util.IntegerProperty;
import org.dordetix.jbb.util.LongProperty;
import org.dordetix.jbb.util.NonNegativeIntProperty;
import org.dordetix.jbb.util.PositiveIntProperty;
import org.dordetix.jbb.util.PropertyFormatException;
import org.dordetix.jbb.util.RangeIntProperty;
import org.dordetix.jbb.util.StringProperty;
import org.dordetix.jbb.util.math.MathUtil;

/**
 * Test class checks the parsers available for properties.
 */
@ComplianceTest
public class PropertyParserTest {

    /**
     * Tolerance passed to MathUtil.equals for the float checks, since parsed floats need not match
     * the expected doubles exactly.
     */
    private static final double EPS = 1e-3;

    @Test
    public void testBooleanProperty() {

        BooleanProperty p = BooleanProperty.createProperty("test", false);
        // An empty string yields false rather than an exception.
        Assert.assertEquals(false, p.parse(""));
        Assert.assertEquals(false, p.parse("false"));
        Assert.assertEquals(true, p.parse("true"));
    }

    @Test
    public void testStringProperty() {
        StringProperty p = StringProperty.createProperty("test", "test");
        // The empty string comes back unchanged; it is not replaced by the default "test".
        Assert.assertEquals("", p.parse(""));
        Assert.assertEquals("value1", p.parse("value1"));
        Assert.assertEquals("value2", p.parse("value2"));
    }

    @Test
    public void testFloatProperty() {
        FloatProperty p = FloatProperty.createProperty("test", 42f);
        // The values are compared within a tolerance because 0.005 has no exact float form.
        Assert.assertTrue(MathUtil.equals(0.005, p.parse("0.005").floatValue(), EPS));
        Assert.assertTrue(MathUtil.equals(1, p.parse("1").floatValue(), EPS));
        Assert.assertTrue(MathUtil.equals(1e10, p.parse("1e+10").floatValue(), EPS));
        // K scales by 1000, so "42K" gives 42000.
        Assert.assertTrue(MathUtil.equals(42 * 1000, p.parse("42K").floatValue(), EPS));
        Assert.assertTrue(MathUtil.equals(42 * 1000000, p.parse("42M").floatValue(), EPS));
        // The L suffix keeps the product in long arithmetic: 42,000,000,000 is beyond int range.
        Assert.assertTrue(MathUtil.equals(42 * 1000000000L, p.parse("42G").floatValue(), EPS));
        // Ki scales by 1024, so "42Ki" gives 43008.
        Assert.assertTrue(MathUtil.equals(42 * 1024, p.parse("42Ki").floatValue(), EPS));
        Assert.assertTrue(MathUtil.equals(42 * 1024 * 1024, p.parse("42Mi").floatValue(), EPS));
        // 1024L forces long arithmetic; 42 * 1024^3 = 45,097,156,608 would overflow int.
        Assert.assertTrue(MathUtil.equals(42 * 1024L * 1024 * 1024, p.parse("42Gi").floatValue(), EPS));
    }

    @Test
    public void testEnumProperty() {
        EnumProperty<TestEnum> p = EnumProperty.createProperty("test",
                TestEnum.DEFAULT);

        Assert.assertEquals(TestEnum.VALUE1, p.parse("VALUE1"));
        Assert.assertEquals(TestEnum.VALUE2, p.parse("VALUE2"));
        // Matching ignores case: "value1" maps to VALUE1, and "VALUE3" maps to the lowercase
        // constant value3.
        Assert.assertEquals(TestEnum.VALUE1, p.parse("value1"));
        Assert.assertEquals(TestEnum.value3, p.parse("value3"));
        Assert.assertEquals(TestEnum.value3, p.parse("VALUE3"));

        try {
            // Empty input is rejected; the default DEFAULT is not returned in its place.
            p.parse("");
            Assert.fail("Should throw exception");
        } catch (PropertyFormatException e) {
            //its' good
        }

        try {
            // A numeric string is not taken as an ordinal and must fail.
            p.parse("123");
            Assert.fail("Should throw exception");
        } catch (PropertyFormatException e) {
            //its' good
        }
    }

    @Test
    public void testIntegerProperty() {
        IntegerProperty p = IntegerProperty.createProperty("test", 42);

        Assert.assertEquals(0, p.parse("0").intValue());
        Assert.assertEquals(1, p.parse("1").intValue());
        Assert.assertEquals(-1, p.parse("-1").intValue());
        // The full int range parses, with no overflow at either end.
        Assert.assertEquals(Integer.MAX_VALUE, p.parse(String.valueOf(Integer.MAX_VALUE)).intValue());
        Assert.assertEquals(Integer.MIN_VALUE, p.parse(String.valueOf(Integer.MIN_VALUE)).intValue());
        Assert.assertEquals(2, p.parse("2").intValue());

        try {
            // Unlike the boolean and string parsers, an empty string is an error here.
            p.parse("");
            Assert.fail("Should throw exception");
        } catch (PropertyFormatException e) {
            //it's good
        }

        try {
            // Trailing characters that are not a known suffix make the whole value invalid.
            p.parse("12ab");
            Assert.fail("Should throw exception");
        } catch (PropertyFormatException e) {
            //it's good
        }

        // "42G" is not checked for int, because 42,000,000,000 exceeds Integer.MAX_VALUE.
        Assert.assertEquals(42 * 1000, p.parse("42K").intValue());
        Assert.assertEquals(42 * 1000000, p.parse("42M").intValue());
        Assert.assertEquals(42 * 1024, p.parse("42Ki").intValue());
        Assert.assertEquals(42 * 1024 * 1024, p.parse("42Mi").intValue());
    }

    @Test
    public void testRangeIntProperty() {
        // Both bounds are inclusive, as the checks for -100000 and 100000 show.
        RangeIntProperty p = RangeIntProperty.
                createProperty("test", 42, -100000, 100000);

        Assert.assertEquals(0, p.parse("0").intValue());
        Assert.assertEquals(1, p.parse("1").intValue());
        Assert.assertEquals(-1, p.parse("-1").intValue());
        Assert.assertEquals(-100000, p.parse("-100000").intValue());
        Assert.assertEquals(100000, p.parse("100000").intValue());

        try {
            // One past either bound must throw.
            p.parse("100001");
            Assert.fail("Should throw exception");
        } catch (PropertyFormatException e) {
            //it's good
        }

        try {
            p.parse("-100001");
            Assert.fail("Should throw exception");
        } catch (PropertyFormatException e) {
            //it's good
        }

        // The scaled values 42000 and 43008 both lie inside the ±100000 bounds.
        Assert.assertEquals(42 * 1000, p.parse("42K").intValue());
        Assert.assertEquals(42 * 1024, p.parse("42Ki").intValue());
    }

    @Test
    public void testPositiveIntProperty() {
        PositiveIntProperty p = PositiveIntProperty.createProperty("test", 42);

        Assert.assertEquals(1, p.parse("1").intValue());
        Assert.assertEquals(100, p.parse("100").intValue());

        try {
            // Zero is rejected here, unlike NonNegativeIntProperty, which accepts it.
            p.parse("0");
            Assert.fail("Should throw exception");
        } catch (PropertyFormatException e) {
            //it's good
        }

        try {
            p.parse("-1");
            Assert.fail("Should throw exception");
        } catch (PropertyFormatException e) {
            //it's good
        }

        Assert.assertEquals(42 * 1000, p.parse("42K").intValue());
        Assert.assertEquals(42 * 1000000, p.parse("42M").intValue());
        Assert.assertEquals(42 * 1024, p.parse("42Ki").intValue());
        Assert.assertEquals(42 * 1024 * 1024, p.parse("42Mi").intValue());
    }

    @Test
    public void testNonNegativeIntProperty() {
        NonNegativeIntProperty p = NonNegativeIntProperty.createProperty("test", 42);

        // Zero is the smallest value this parser accepts.
        Assert.assertEquals(0, p.parse("0").intValue());
        Assert.assertEquals(1, p.parse("1").intValue());
        Assert.assertEquals(100, p.parse("100").intValue());


        try {
            p.parse("-1");
            Assert.fail("Should throw exception");
        } catch (PropertyFormatException e) {
            //it's good
        }

        Assert.assertEquals(42 * 1000, p.parse("42K").intValue());
        Assert.assertEquals(42 * 1000000, p.parse("42M").intValue());
        Assert.assertEquals(42 * 1024, p.parse("42Ki").intValue());
        Assert.assertEquals(42 * 1024 * 1024, p.parse("42Mi").intValue());
    }

    @Test
    public void testLongProperty() {
        LongProperty p = LongProperty.createProperty("test", 42L);

        Assert.assertEquals(1, p.parse("1").longValue());
        Assert.assertEquals(-1, p.parse("-1").longValue());
        // The long extremes must round-trip through String.valueOf without overflow.
        Assert.assertEquals(Long.MAX_VALUE, p.parse(String.valueOf(Long.MAX_VALUE)).longValue());
        Assert.assertEquals(Long.MIN_VALUE, p.parse(String.valueOf(Long.MIN_VALUE)).longValue());
        Assert.assertEquals(2, p.parse("2").longValue());


        try {
            p.parse("");
            Assert.fail("Should throw exception");
        } catch (PropertyFormatException e) {
            //it's good
        }

        try {
            p.parse("12ab");
            Assert.fail("Should throw exception");
        } catch (PropertyFormatException e) {
            //it's good
        }

        // 42 * 1000 is computed as an int and widened for comparison with the long result.
        Assert.assertEquals(42 * 1000, p.parse("42K").longValue());
        Assert.assertEquals(42 * 1000000, p.parse("42M").longValue());
        Assert.assertEquals(42 * 1000000000L, p.parse("42G").longValue());
        Assert.assertEquals(42 * 1024, p.parse("42Ki").longValue());
        Assert.assertEquals(42 * 1024 * 1024, p.parse("42Mi").longValue());
        // Expected value is 42 * 2^30 = 45,097,156,608.
        Assert.assertEquals(42 * 1024L * 1024L * 1024L, p.parse("42Gi").longValue());
    }

    /**
     * The lowercase constant value3 exercises case-insensitive lookup; DEFAULT serves only as the
     * property's default.
     */
    private enum TestEnum {
        DEFAULT, VALUE1, VALUE2, value3
    }
}
