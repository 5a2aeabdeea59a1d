/*
 * Float configuration property whose parser accepts an optional unit suffix: stripSuffixes removes
 * it, and the numeric part is scaled by getMultiplier. A malformed number surfaces as
 * PropertyFormatException. The factories use the default as the compliant value.
 */
package org.dordetix.jbb.util;

import java.util.EnumSet;

public class FloatProperty extends Property<Float> {
    private static final long serialVersionUID = 639906859896445169L;

    @SuppressWarnings("rawtypes")
    public FloatProperty(String name, Float defaultValue, EnumSet attributeSet, Float compliantValue) {
        super(name,
                defaultValue,
                attributeSet,
                compliantValue,
                new PropertyParser<Float>() {
                    private static final long serialVersionUID = 3384748228094035974L;
                    @Override
                    public Float parse(Property<Float> prop, String str) {
                        try {
                            // The float is multiplied by a long, so the product is computed in
                            // float: "2K" gives 2.0 × 1000 = 2000.0. A decimal such as "1.5K"
                            // fails the suffix pattern, keeps its suffix and is rejected by
                            // Float.valueOf.
                            return Float.valueOf(stripSuffixes(str)) * getMultiplier(str);
                        } catch (NumberFormatException e) {
                            throw new PropertyFormatException(e.getMessage());
                        }
                    }});
    }

    @SuppressWarnings("rawtypes")
    public static FloatProperty createProperty(String name, Float defaultValue, EnumSet attributeSet) {
        return new FloatProperty(name, defaultValue, attributeSet, defaultValue);
    }

    public static FloatProperty createProperty(String name, Float defaultValue) {
        return new FloatProperty(name,
                defaultValue,
                EnumSet.noneOf(PropertyAttribute.class),
                defaultValue);
    }
}
