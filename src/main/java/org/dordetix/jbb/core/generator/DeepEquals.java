/*
 * Decides deep equality by walking two object graphs in step. equal tracks the pairs on the
 * current path, and contentsEqual picks a rule by kind: map, collection, array, leaf class or
 * plain fields. For sets and map keys, match pairs elements using buckets keyed by deepHashCode,
 * which hashes by the same rules. The FIELDS cache is static and shared by every call and thread.
 */
package org.dordetix.jbb.core.generator;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Compares object graphs field by field, whatever their own equals says. Lists and arrays compare
 * in order, sets and maps by content in any order; JDK types and enums compare with equals; static
 * and transient fields are skipped, so graphs can be compared across serialization. Cycles are
 * followed once.
 */
public final class DeepEquals {

    /**
     * A concurrent map, so computeIfAbsent can fill it from any thread; each class's field list is
     * built at most once per map entry.
     */
    private static final Map<Class<?>, Collection<Field>> FIELDS = new ConcurrentHashMap<>();

    private DeepEquals() {
    }

    public static boolean deepEquals(Object a, Object b) {
        // A fresh path set per top-level call; Visit keys pairs by identity, so deep-equal copies
        // are never mistaken for a cycle.
        return equal(a, b, new HashSet<>());
    }

    /**
     * Hash code consistent with {@link #deepEquals(Object, Object)}.
     */
    public static int deepHashCode(Object obj) {
        // An identity-based set, so distinct but equal objects are not taken for a cycle.
        return hash(obj, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /**
     * The compared fields of the class and its product superclasses, already made accessible.
     */
    public static Collection<Field> getDeepDeclaredFields(Class<?> klass) {
        return FIELDS.computeIfAbsent(klass, k -> {
            List<Field> fields = new ArrayList<>();
            // Climbs the superclass chain and stops at the first leaf class, such as Object, so
            // JDK superclass fields are never read; subclass fields come first.
            for (Class<?> c = k; c != null && !isLeaf(c); c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                        f.setAccessible(true);
                        fields.add(f);
                    }
                }
            }
            return Collections.unmodifiableList(fields);
        });
    }

    private static boolean equal(Object a, Object b, Set<Visit> visited) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        Visit visit = new Visit(a, b);
        // The same pair already on the path is a cycle.
        if (!visited.add(visit)) {
            // Already being compared further up: the answer comes from there.
            return true;
        }
        // Off the path again afterwards, so a pair that failed to match leaves nothing behind.
        boolean equal = contentsEqual(a, b, visited);
        visited.remove(visit);
        return equal;
    }

    private static boolean contentsEqual(Object a, Object b, Set<Visit> visited) {
        // Maps and collections are checked before the class and leaf tests, because JDK containers
        // such as ArrayList would otherwise count as leaves and compare with their own equals.
        if (a instanceof Map || b instanceof Map) {
            return a instanceof Map && b instanceof Map && mapsEqual((Map<?, ?>) a, (Map<?, ?>) b, visited);
        }
        if (a instanceof Collection || b instanceof Collection) {
            // A set never equals a list. Sizes must match, which also guarantees that ib.next()
            // below never runs out.
            if (!(a instanceof Collection && b instanceof Collection) || (a instanceof Set) != (b instanceof Set)
                    || ((Collection<?>) a).size() != ((Collection<?>) b).size()) {
                return false;
            }
            if (a instanceof Set) {
                return match((Collection<?>) a, (Collection<?>) b, visited) != null;
            }
            // Other collections compare position by position in iteration order.
            Iterator<?> ib = ((Collection<?>) b).iterator();
            for (Object ea : (Collection<?>) a) {
                if (!equal(ea, ib.next(), visited)) {
                    return false;
                }
            }
            return true;
        }
        Class<?> klass = a.getClass();
        // Classes must match exactly, so a subclass instance never equals a superclass one, and
        // int[] never equals Integer[].
        if (klass != b.getClass()) {
            return false;
        }
        if (klass.isArray()) {
            int length = Array.getLength(a);
            if (length != Array.getLength(b)) {
                return false;
            }
            for (int i = 0; i < length; i++) {
                // Array.get boxes primitive elements, so they end up compared as leaves with
                // equals.
                if (!equal(Array.get(a, i), Array.get(b, i), visited)) {
                    return false;
                }
            }
            return true;
        }
        if (isLeaf(klass)) {
            return a.equals(b);
        }
        for (Field f : getDeepDeclaredFields(klass)) {
            if (!equal(read(f, a), read(f, b), visited)) {
                return false;
            }
        }
        return true;
    }

    private static boolean mapsEqual(Map<?, ?> a, Map<?, ?> b, Set<Visit> visited) {
        if (a.size() != b.size()) {
            return false;
        }
        // Keys are paired by deep equality rather than the maps' own key equality, and each value
        // is then compared with the value of its partner key.
        Map<Object, Object> keys = match(a.keySet(), b.keySet(), visited);
        if (keys == null) {
            return false;
        }
        for (Map.Entry<Object, Object> e : keys.entrySet()) {
            if (!equal(a.get(e.getKey()), b.get(e.getValue()), visited)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pairs each element of a with a distinct deep-equal element of b (same-sized collections);
     * null if some element has no partner.
     */
    private static Map<Object, Object> match(Collection<?> a, Collection<?> b, Set<Visit> visited) {
        // Deep-equal objects have equal deep hashes, so only the bucket with the same hash needs
        // searching. Example: if a = {x}, b = {y} and both hash to 7, bucket 7 holds y, equal(x,
        // y) is tried, and x is paired with y.
        Map<Integer, List<Object>> buckets = new HashMap<>();
        for (Object eb : b) {
            buckets.computeIfAbsent(deepHashCode(eb), h -> new ArrayList<>()).add(eb);
        }
        // Keyed by identity, so mapsEqual can look each value up with the very key object taken
        // from a.
        Map<Object, Object> pairs = new IdentityHashMap<>();
        for (Object ea : a) {
            List<Object> candidates = buckets.getOrDefault(deepHashCode(ea), Collections.emptyList());
            Iterator<Object> it = candidates.iterator();
            Object partner = null;
            boolean found = false;
            while (!found && it.hasNext()) {
                partner = it.next();
                found = equal(ea, partner, visited);
            }
            if (!found) {
                return null;
            }
            // The partner leaves its bucket, so no element of b is paired twice.
            it.remove();
            pairs.put(ea, partner);
        }
        return pairs;
    }

    private static int hash(Object o, Set<Object> visited) {
        if (o == null) {
            return 0;
        }
        Class<?> klass = o.getClass();
        boolean container = o instanceof Map || o instanceof Collection || klass.isArray();
        // Containers are excluded first for the same reason as in contentsEqual; other leaves use
        // their own hashCode.
        if (!container && isLeaf(klass)) {
            return o.hashCode();
        }
        // An object already on the path is a cycle and adds 0.
        if (!visited.add(o)) {
            return 0;
        }
        int h = 0;
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                // Entries are summed, so the result does not depend on iteration order, just as
                // map comparison does not.
                h += hash(e.getKey(), visited) ^ hash(e.getValue(), visited);
            }
        } else if (o instanceof Set) {
            for (Object e : (Set<?>) o) {
                // Summed as well, matching set comparison in any order.
                h += hash(e, visited);
            }
        } else if (o instanceof Collection) {
            for (Object e : (Collection<?>) o) {
                // Order-dependent, like the positional comparison of lists and arrays.
                h = 31 * h + hash(e, visited);
            }
        } else if (klass.isArray()) {
            for (int i = 0; i < Array.getLength(o); i++) {
                h = 31 * h + hash(Array.get(o, i), visited);
            }
        } else {
            for (Field f : getDeepDeclaredFields(klass)) {
                h = 31 * h + hash(read(f, o), visited);
            }
        }
        // Off the path again, so an object reached twice without a cycle hashes like a copy.
        visited.remove(o);
        return h;
    }

    /**
     * JDK classes (their internals cannot be reflected on) and enums compare with equals.
     */
    private static boolean isLeaf(Class<?> klass) {
        String name = klass.getName();
        // isAssignableFrom also covers enum constants that have their own bodies, since their
        // classes are subclasses of the enum.
        return klass.isPrimitive() || Enum.class.isAssignableFrom(klass)
                || name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.")
                || name.startsWith("sun.") || name.startsWith("com.sun.");
    }

    private static Object read(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            // Wraps the checked exception; the fields come from getDeepDeclaredFields, which makes
            // them accessible.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A pair of objects under comparison, by identity.
     */
    private static final class Visit {
        /**
         * a is from the first graph and b from the second, so (x, y) and (y, x) are different
         * visits.
         */
        private final Object a;
        private final Object b;

        Visit(Object a, Object b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Visit && ((Visit) o).a == a && ((Visit) o).b == b;
        }

        @Override
        public int hashCode() {
            // Identity hash codes keep this consistent with the identity-based equals, whatever
            // the objects' own hashCode does.
            return System.identityHashCode(a) * 31 + System.identityHashCode(b);
        }
    }
}
