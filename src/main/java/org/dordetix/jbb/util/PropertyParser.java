/*
 * Serializable strategy that converts a text value for the given property.
 */
package org.dordetix.jbb.util;

import java.io.Serializable;

interface PropertyParser<T> extends Serializable {
    T parse(Property<T> prop, String str);
}
