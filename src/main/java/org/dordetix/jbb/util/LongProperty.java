/*
 * Long configuration property whose parser removes a unit suffix, parses the remaining digits with
 * Long.valueOf and multiplies by the suffix's multiplier. A malformed number becomes
 * PropertyFormatException. The factories reuse the default as the compliant value.
 */
package org.dordetix.jbb.util;

import java.util.EnumSet;

/**
 * Regular signed long that may be configured with K/M/G multipliers
 */
public class LongProperty extends Property<Long> {
    private static final long serialVersionUID = -6901047038831434510L;


    @SuppressWarnings("rawtypes")
    public LongProperty(String name, Long defaultValue, EnumSet attributeSet, Long compliantValue) {
        super(name,
                defaultValue,
                attributeSet,
                compliantValue,
                new PropertyParser<Long>() {
                    private static final long serialVersionUID = -1149782711352364012L;
                    @Override
                    public Long parse(Property<Long> prop, String str) {
                        try {
                            // Decimal suffixes scale by powers of 1000 and binary ones by powers
                            // of 1024: "2T" gives 2 × 10^12, and "-1Mi" gives -1048576. Lowercase
                            // units such as "5k" do not match and fail to parse.
                            return Long.valueOf(stripSuffixes(str)) * getMultiplier(str);
                        } catch (NumberFormatException e) {
                            throw new PropertyFormatException(e.getMessage());
                        }
                    }});
    }

    @SuppressWarnings("rawtypes")
    public static LongProperty createProperty(String name, Long defaultValue, EnumSet attributeSet) {
        return new LongProperty(name, defaultValue, attributeSet, defaultValue);
    }

    public static LongProperty createProperty(String name, Long defaultValue) {
        return new LongProperty(name,
                defaultValue,
                EnumSet.noneOf(PropertyAttribute.class),
                defaultValue);
    }
}
