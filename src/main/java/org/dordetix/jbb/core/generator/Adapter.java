/*
 * Wraps any object so hash-based collections compare it by deep content through DeepEquals rather
 * than by identity, and reads out its String-typed field values.
 */
package org.dordetix.jbb.core.generator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Adapter {

    private final Object obj;

    public Adapter(Object obj) {
        this.obj = obj;
    }

    @Override
    public int hashCode() {
        return DeepEquals.deepHashCode(obj);
    }

    @Override
    public boolean equals(Object obj) {
        // Any argument that is not an Adapter, null included, is unequal.
        if (!(obj instanceof Adapter)) {
            return false;
        }

        return DeepEquals.deepEquals(this.obj, ((Adapter) obj).obj);
    }

    public List<String> extractStrings() {
        List<String> result = new ArrayList<>();

        // Walks the fields DeepEquals.getDeepDeclaredFields returns for the wrapped object's
        // runtime class, printing each field's owner and name to standard error as it goes.
        for (Field field : DeepEquals.getDeepDeclaredFields(this.obj.getClass())) {

            System.err.println(field.getDeclaringClass().getName() + "." + field.getName());

            // String is final, so this matches only fields declared as String; a field holding
            // null adds null to the result, and an access failure is rethrown unchecked.
            if (field.getType().equals(String.class)) {
                try {
                    result.add((String) field.get(obj));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return result;
    }
}
