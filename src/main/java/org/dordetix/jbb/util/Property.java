/*
 * Describes one named configuration setting: its default, the value a compliant run requires, a
 * set of PropertyAttribute flags and a parser that turns text into a value. Subclasses supply
 * parsers that call the shared stripSuffixes and getMultiplier helpers to accept unit-suffixed
 * numbers. Compliance checking compares a value with the compliant value, relaxed by the
 * USER_SETTABLE flags. Equality and hashing go by name alone.
 */
package org.dordetix.jbb.util;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * This class provides property descriptor. With respect to command-line
 * specified values it tracks both actual values and default (used one in case
 * user doesn't specify it) In addition, it provides the requirement
 * for compliant run.
 *
 * @param <T> type of the property value
 */
public class Property<T> implements Serializable {
    private static final long serialVersionUID = 681527669630415634L;

    /**
     * An optional minus, zero or more digits, at most one of K, M, G or T, then an optional i; a
     * decimal point, a plus sign, whitespace or a lowercase unit stops the match.
     */
    private static final Pattern UNITS = Pattern.compile("(-{0,1})([0-9]*)[KMGT]{0,1}i{0,1}");

    private final String name;
    private final T defaultValue;
    private final EnumSet<PropertyAttribute> attributeSet;
    private final T compliantValue;

    private PropertyParser<T> parser;

    public T parse(String str) {
        // Passes this property to the parser so a parser can reach its default, as the enum parser
        // does to find the constant's class.
        return parser.parse(this, str);
    }

    public boolean isReadOnly() {
        return attributeSet.contains(PropertyAttribute.READONLY);
    }

    public boolean isMultiProp() {
        return attributeSet.contains(PropertyAttribute.MULTI);
    }

    public boolean isControllerIndependent() {
        return attributeSet.contains(PropertyAttribute.CTRL_INDEPENDENT);
    }

    public boolean isGroupSpecificAllowed() {
        // GLOBAL and CTRL_INDEPENDENT rule out per-group values; per-JVM values are also ruled out
        // by GROUP.
        return !attributeSet.contains(PropertyAttribute.GLOBAL) && !attributeSet.contains(PropertyAttribute.CTRL_INDEPENDENT);
    }

    public boolean isAgentSpecificAllowed() {
        return !attributeSet.contains(PropertyAttribute.GLOBAL) && !attributeSet.contains(PropertyAttribute.GROUP) && !attributeSet.contains(PropertyAttribute.CTRL_INDEPENDENT);
    }

    public T getDefault() {
        return defaultValue;
    }

    public T getCompliantValue() {
        return compliantValue;
    }

    public String getName() {
        return name;
    }

    protected Property(String name,
            T defaultValue,
            EnumSet<PropertyAttribute> attributeSet,
            T compliantValue,
            PropertyParser<T> parser) {

        if (name == null)
            throw new PropertyFormatException(
                    "Internal Error: Property name cannot be null");
        this.name = name;
        this.defaultValue = defaultValue;
        this.compliantValue = compliantValue;
        this.parser = parser;
        this.attributeSet = attributeSet;
    }

    /**
     * This one is for printing
     */
    public String toString() {
        return name;
    }

    public String toString(Object value) {
        return value == null ? "(null)" : value.toString();
    }

    public PropertyCompliance checkCompliance(T value, JbbProperties context) {
        if (attributeSet.contains(PropertyAttribute.USER_SETTABLE)) {
            return PropertyCompliance.PASSED;
        }
        // Null-aware comparison: a null value passes only if the compliant value is also null.
        if (value == null ? compliantValue == null
                : value.equals(compliantValue)) {
            return PropertyCompliance.PASSED;
        }
        // Reached only for a non-matching value: USER_SETTABLE_EXPLAIN downgrades the failure to a
        // warning.
        if (attributeSet.contains(PropertyAttribute.USER_SETTABLE_EXPLAIN)) {
            return PropertyCompliance.WARNING;
        }
        return PropertyCompliance.FAILED;
    }

    /**
     * Used when printing out compliance violation message
     */
    public String getComplianceString() {
        if (attributeSet.contains(PropertyAttribute.USER_SETTABLE)) {
            return "any value";
        }
        if (attributeSet.contains(PropertyAttribute.USER_SETTABLE_EXPLAIN)) {
            return "any value, but needs explanation if != " + compliantValue;
        }
        return compliantValue == null ? "(null)" : compliantValue.toString();
    }

    public int hashCode() {
        return Objects.hash(name);
    }

    /**
     * Equality and hash use only the name, so two descriptors of different types with the same
     * name are equal; the constructor rejects a null name, so name.equals cannot throw here.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Property) {
            String propName = ((Property<?>) obj).getName();
            return name.equals(propName);
        }
        else {
            return false;
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T> Property<T> createProperty(String name, T defaultValue, EnumSet attributeSet, PropertyParser<T> parser) {
        // The compliant value is the default value.
        return new Property<T>(name, defaultValue, attributeSet, defaultValue, parser);
    }

    public static <T> Property<T> createProperty(String name, T defaultValue, PropertyParser<T> parser) {
        return createProperty(name, defaultValue, EnumSet.noneOf(PropertyAttribute.class), parser);
    }

    /**
     * Strips out units suffixes to make it accepted by {@link Long#valueOf(String)}
     * and such parsers
     */
    protected static String stripSuffixes(String str) {
        // Suffixes are removed only when the whole string fits UNITS: "16Gi" becomes "16", while
        // "1.5K" is returned whole and left for the numeric parser to reject.
        if (UNITS.matcher(str).matches()) {
            return str.replaceAll("[KMGT]i{0,1}", "");
        }
        else {
            return str;
        }
    }

    /**
     * The single-letter checks cannot catch a binary suffix, since "4Ki" ends in i, so "Ki" still
     * reaches its own branch; with no known suffix the multiplier is 1.
     */
    protected static long getMultiplier(String str) {
        if (str.endsWith("K")) {
            return 1000;
        }
        if (str.endsWith("M")) {
            return 1000000;
        }
        if (str.endsWith("G")) {
            return 1000000000;
        }
        if (str.endsWith("T")) {
            return 1000000000000l;
        }
        if (str.endsWith("Ki")) {
            return 1024;
        }
        if (str.endsWith("Mi")) {
            return 1024 * 1024;
        }
        if (str.endsWith("Gi")) {
            return 1024 * 1024 * 1024;
        }
        if (str.endsWith("Ti")) {
            return 1024l * 1024 * 1024 * 1024;
        }
        return 1;
    }
}
