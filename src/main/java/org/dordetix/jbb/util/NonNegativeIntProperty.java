/*
 * Integer property passed to RangeIntProperty with 0 and Integer.MAX_VALUE as its bounds and true
 * after each. It differs from PositiveIntProperty only in the flag after 0, which is false there.
 * The factory overloads chain down to the four-argument one, filling in no attributes and the
 * default as compliant value where these are omitted.
 */
package org.dordetix.jbb.util;

import java.util.EnumSet;

/**
 * Compliance checker for properties that must have non-negative int values
 */
public class NonNegativeIntProperty extends RangeIntProperty {
    private static final long serialVersionUID = -3011741060728110363L;

    @SuppressWarnings("rawtypes")
    public NonNegativeIntProperty(String name, Integer defaultValue, EnumSet attributeSet, Integer compliantValue) {
        super(name, defaultValue, attributeSet, compliantValue, 0, true, Integer.MAX_VALUE, true);
    }

    public static NonNegativeIntProperty createProperty(String name, Integer defaultValue) {
        return createProperty(name, defaultValue, EnumSet.noneOf(PropertyAttribute.class), defaultValue);
    }

    @SuppressWarnings("rawtypes")
    public static NonNegativeIntProperty createProperty(String name, Integer defaultValue, EnumSet attributeSet) {
        return createProperty(name, defaultValue, attributeSet, defaultValue);
    }

    @SuppressWarnings("rawtypes")
    public static NonNegativeIntProperty createProperty(String name, Integer defaultValue, EnumSet attributeSet, Integer compliantValue) {
        return new NonNegativeIntProperty(name, defaultValue, attributeSet, compliantValue);
    }
}
