/*
 * Property whose values are constants of an enum type, parsed from text by a case-insensitive
 * match against each constant's toString. The enum class is found at parse time through the
 * property's default value, so the default must not be null. The factory methods reuse the default
 * as the compliant value.
 */
package org.dordetix.jbb.util;

import java.util.EnumSet;

/**
 * Property class with values defined as respective enum-class
 *
 * @param <T> – enum-class that value of property is defined by
 */
public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private static final long serialVersionUID = 2010813696701275834L;

    @SuppressWarnings("rawtypes")
    public EnumProperty(String name, final T defaultValue, EnumSet attributeSet, T compliantValue) {
        super(name, defaultValue, attributeSet, compliantValue, new PropertyParser<T>() {
            private static final long serialVersionUID = -1328709223940748659L;
            @Override
            public T parse(Property<T> prop, String str) {
                try {
                    // The declaring class comes from the default value, so a property built with a
                    // null default fails here; the resulting NullPointerException is caught below
                    // and reported as an internal error.
                    for (T t: prop.getDefault().getDeclaringClass().getEnumConstants()) {
                        if (t.toString().equalsIgnoreCase(str)) {
                            return t;
                        }
                    }
                    // Reached when no constant matches, for instance text "fastest" against
                    // constants printing as FAST and SLOW.
                    throw new PropertyFormatException("No such constant: " + str);
                } catch (NullPointerException npe) {
                    throw new PropertyFormatException("Internal Error: Default value for EnumProperty cannot be null");
                }
            }});
    }

    public static <T extends Enum<T>> EnumProperty<T> createProperty(String name, T defaultValue, EnumSet attributeSet) {
        return new EnumProperty<T>(name, defaultValue, attributeSet, defaultValue);
    }

    public static <T extends Enum<T>> EnumProperty<T> createProperty(String name, T defaultValue) {
        return new EnumProperty<T>(name,
                defaultValue,
                EnumSet.noneOf(PropertyAttribute.class),
                defaultValue);
    }
}
