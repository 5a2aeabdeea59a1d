/*
 * A text property whose parser returns the input string unchanged. The factories use an empty
 * attribute set when none is given and reuse the default as the compliant value.
 */
package org.dordetix.jbb.util;

import java.util.EnumSet;

/**
 * Property with a text value, taken as given (an empty string included).
 */
public class StringProperty extends Property<String> {
    private static final long serialVersionUID = -6405237101187409718L;

    @SuppressWarnings("rawtypes")
    public StringProperty(String name, String defaultValue, EnumSet attributeSet, String compliantValue) {
        // The parser is the identity: it does no trimming, conversion or check.
        super(name, defaultValue, attributeSet, compliantValue, new PropertyParser<String>() {
            private static final long serialVersionUID = 5102849160384620779L;
            @Override
            public String parse(Property<String> prop, String str) {
                return str;
            }});
    }

    @SuppressWarnings("rawtypes")
    public static StringProperty createProperty(String name, String defaultValue, EnumSet attributeSet) {
        // The default also serves as the compliant value.
        return new StringProperty(name, defaultValue, attributeSet, defaultValue);
    }

    public static StringProperty createProperty(String name, String defaultValue) {
        // Uses an empty attribute set.
        return createProperty(name, defaultValue, EnumSet.noneOf(PropertyAttribute.class));
    }
}
