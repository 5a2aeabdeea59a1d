/*
 * Boolean configuration property whose parser turns text into a value with Boolean.valueOf, so
 * only "true" in any letter case yields true, and any other text, including a null string, yields
 * false without an error. The factory methods build instances whose compliant value equals the
 * default.
 */
package org.dordetix.jbb.util;

import java.util.EnumSet;

public class BooleanProperty extends Property<Boolean> {
    private static final long serialVersionUID = 2473079776752347237L;

    @SuppressWarnings("rawtypes")
    public BooleanProperty(String name, Boolean defaultValue, EnumSet attributeSet, Boolean compliantValue) {
        super(name,
                defaultValue,
                attributeSet,
                compliantValue,
                new PropertyParser<Boolean>() {
                    private static final long serialVersionUID = 7189060847123102135L;
                    @Override
                    public Boolean parse(Property<Boolean> prop, String str) {
                        // Never throws: "yes", "1" or an empty string all parse to false.
                        return Boolean.valueOf(str);
                    }});
    }

    @SuppressWarnings("rawtypes")
    public static BooleanProperty createProperty(String name, Boolean defaultValue, EnumSet attributeSet) {
        return new BooleanProperty(name, defaultValue, attributeSet, defaultValue);
    }

    public static BooleanProperty createProperty(String name, Boolean defaultValue) {
        return new BooleanProperty(name,
                defaultValue,
                EnumSet.noneOf(PropertyAttribute.class),
                defaultValue);
    }
}
