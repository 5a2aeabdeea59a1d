/*
 * An integer property whose parser first reads the text through the plain IntegerProperty parser
 * in INT, multipliers included, and then checks the value against two bounds. Each bound can be
 * inclusive or exclusive. A value outside the range raises PropertyFormatException with the range
 * written in interval notation.
 */
package org.dordetix.jbb.util;

import java.util.EnumSet;

/**
 * Integer property (with K/M/G multipliers) whose parsed value must lie within a range; each bound
 * is inclusive or exclusive.
 */
public class RangeIntProperty extends IntegerProperty {
    private static final long serialVersionUID = 2957408652071381862L;

    /**
     * Parses the plain integer, multipliers included, before the range check.
     */
    private static final IntegerProperty INT = IntegerProperty.createProperty("int", null);

    @SuppressWarnings("rawtypes")
    public RangeIntProperty(String name, Integer defaultValue, EnumSet attributeSet, Integer compliantValue,
            final int min, final boolean minInclusive, final int max, final boolean maxInclusive) {
        // The anonymous parser captures the four bound arguments, so each property keeps its own
        // range.
        super(name, defaultValue, attributeSet, compliantValue, new PropertyParser<Integer>() {
            private static final long serialVersionUID = -4735517204722381455L;
            @Override
            public Integer parse(Property<Integer> prop, String str) {
                int value = INT.parse(str);
                // The value is rejected if it falls below min or above max, or if it equals an
                // exclusive bound. For example, with min 1 exclusive and max 10 inclusive, 1 fails
                // with "out of range (1, 10]" while 10 passes.
                if (value < min || (value == min && !minInclusive)
                        || value > max || (value == max && !maxInclusive)) {
                    throw new PropertyFormatException("Value " + value + " of " + prop.getName() + " is out of range "
                            + (minInclusive ? "[" : "(") + min + ", " + max + (maxInclusive ? "]" : ")"));
                }
                return value;
            }});
    }

    /**
     * Both bounds inclusive.
     */
    public static RangeIntProperty createProperty(String name, Integer defaultValue, int min, int max) {
        // Uses an empty attribute set.
        return createProperty(name, defaultValue, EnumSet.noneOf(PropertyAttribute.class), min, max);
    }

    @SuppressWarnings("rawtypes")
    public static RangeIntProperty createProperty(String name, Integer defaultValue, EnumSet attributeSet, int min, int max) {
        // The default is also passed as the compliant value, and both bounds are inclusive.
        return new RangeIntProperty(name, defaultValue, attributeSet, defaultValue, min, true, max, true);
    }
}
