/*
 * Integer configuration property. The public constructor lets a caller supply its own parser. The
 * private one, used by both factory methods, installs a parser that strips a unit suffix, parses
 * the rest with Integer.valueOf and scales it by the suffix multiplier. Text that is not a valid
 * number is rethrown as PropertyFormatException. The factories reuse the default as the compliant
 * value.
 */
package org.dordetix.jbb.util;

import java.util.EnumSet;

/**
 * Regular signed integers that may be configured with K/M/G multipliers
 */
public class IntegerProperty extends Property<Integer> {
    private static final long serialVersionUID = -8496988891569065501L;

    @SuppressWarnings("rawtypes")
    public IntegerProperty(String name,
            Integer defaultValue,
            EnumSet attributeSet,
            Integer compliantValue,
            PropertyParser<Integer> parser) {
        super(name, defaultValue, attributeSet, compliantValue, parser);
    }

    @SuppressWarnings("rawtypes")
    private IntegerProperty(String name, Integer defaultValue, EnumSet attributeSet, Integer compliantValue) {
        super(name,
                defaultValue,
                attributeSet,
                compliantValue,
                new PropertyParser<Integer>() {
                    private static final long serialVersionUID = 7436317214576813538L;
                    @Override
                    public Integer parse(Property<Integer> prop, String str) {
                        try {
                                // The Integer is multiplied by a long multiplier, so the product
                                // is a long that is then narrowed to int: "3Ki" gives 3 × 1024 =
                                // 3072.
                                return (int) (Integer.valueOf(stripSuffixes(str)) * getMultiplier(str));
                        } catch (NumberFormatException e) {
                            throw new PropertyFormatException(e.getMessage());
                        }
                    }});
    }

    @SuppressWarnings("rawtypes")
    public static IntegerProperty createProperty(String name, Integer defaultValue, EnumSet attributeSet) {
        return new IntegerProperty(name, defaultValue, attributeSet, defaultValue);
    }

    public static IntegerProperty createProperty(String name, Integer defaultValue) {
        return new IntegerProperty(name,
                defaultValue,
                EnumSet.noneOf(PropertyAttribute.class),
                defaultValue);
    }
}
