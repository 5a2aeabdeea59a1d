/*
 * Integer property passed to RangeIntProperty with bounds 0 and Integer.MAX_VALUE, the flag after
 * 0 false and the one after Integer.MAX_VALUE true. The shorter createProperty overloads forward
 * to the four-argument one, using an empty attribute set and the default value as the compliant
 * value when these are not given.
 */
package org.dordetix.jbb.util;

import java.util.EnumSet;

/**
 * Compliance checker for properties that must have positive int values
 */
public class PositiveIntProperty extends RangeIntProperty {
    private static final long serialVersionUID = -9179718501429525594L;

    @SuppressWarnings("rawtypes")
    public PositiveIntProperty(String name, Integer defaultValue, EnumSet attributeSet, Integer compliantValue) {
        super(name, defaultValue, attributeSet, compliantValue, 0, false, Integer.MAX_VALUE, true);
    }

    public static PositiveIntProperty createProperty(String name, Integer defaultValue) {
        return createProperty(name, defaultValue, EnumSet.noneOf(PropertyAttribute.class), defaultValue);
    }

    @SuppressWarnings("rawtypes")
    public static PositiveIntProperty createProperty(String name, Integer defaultValue, EnumSet attributeSet) {
        return createProperty(name, defaultValue, attributeSet, defaultValue);
    }

    @SuppressWarnings("rawtypes")
    public static PositiveIntProperty createProperty(String name, Integer defaultValue, EnumSet attributeSet, Integer compliantValue) {
        return new PositiveIntProperty(name, defaultValue, attributeSet, compliantValue);
    }
}
