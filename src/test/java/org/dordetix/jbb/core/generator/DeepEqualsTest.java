/*
 * Builds Node graphs holding the same Leaf values in a set, a list and a map, varies one aspect at
 * a time, and checks DeepEquals.deepEquals and deepHashCode. Leaf and OtherLeaf declare no equals
 * or hashCode, so any match must come from field comparison. Parent and Child form cycles through
 * a set, a Node can point to itself, and one node lists a single shared Leaf twice.
 */
package org.dordetix.jbb.core.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * DeepEquals compares field by field: sets and maps by content, lists in order, transient fields
 * skipped, cycles followed once, and the hash agrees with the comparison.
 */
public class DeepEqualsTest {

    static class Node {
        String name;
        /**
         * Leaf has no equals or hashCode, so these collections' own equals would compare
         * identities; the tests expect them to match by content.
         */
        Set<Leaf> set = new LinkedHashSet<>();
        List<Leaf> list = new ArrayList<>();
        Map<Leaf, Integer> map = new HashMap<>();
        /**
         * Transient, so the differing cache values set below must not affect equality.
         */
        transient long cache;
        Node next;

        Node(String name) {
            this.name = name;
        }
    }

    static class Leaf {
        int value;

        Leaf(int value) {
            this.value = value;
        }
    }

    static class OtherLeaf {
        int value;

        OtherLeaf(int value) {
            this.value = value;
        }
    }

    static class Parent {
        Set<Child> children = new LinkedHashSet<>();
    }

    static class Child {
        Parent parent;
        int value;
    }

    private static Parent parent(int... values) {
        Parent p = new Parent();
        for (int v : values) {
            Child c = new Child();
            c.parent = p;
            c.value = v;
            p.children.add(c);
        }
        return p;
    }

    /**
     * Each value goes into all three collections, so the set, list and map hold matching content.
     */
    private static Node node(String name, int... values) {
        Node n = new Node(name);
        for (int v : values) {
            n.set.add(new Leaf(v));
            n.list.add(new Leaf(v));
            n.map.put(new Leaf(v), v);
        }
        return n;
    }

    @Test
    public void setsAndMapsCompareByContentListsInOrder() {
        Node a = node("n", 1, 2, 3);
        // b is filled in order 3, 1, 2, then its list is replaced with 1, 2, 3, so only the set
        // and map order differ from a.
        Node b = node("n", 3, 1, 2);
        b.list = new ArrayList<>(Arrays.asList(new Leaf(1), new Leaf(2), new Leaf(3)));
        b.cache = 42;
        assertTrue(DeepEquals.deepEquals(a, b));
        assertEquals(DeepEquals.deepHashCode(a), DeepEquals.deepHashCode(b));

        // Reversing the list breaks equality, since lists compare in order.
        b.list = new ArrayList<>(Arrays.asList(new Leaf(3), new Leaf(2), new Leaf(1)));
        assertFalse(DeepEquals.deepEquals(a, b));
        Node c = node("n", 1, 2, 3);
        // A set holding 4 in place of 3.
        c.set = node("n", 1, 2, 4).set;
        assertFalse(DeepEquals.deepEquals(a, c));
        c = node("n", 1, 2, 3);
        c.map.clear();
        c.map.put(new Leaf(1), 1);
        c.map.put(new Leaf(2), 2);
        // Same keys, but Leaf(3) maps to 9 instead of 3.
        c.map.put(new Leaf(3), 9);
        assertFalse(DeepEquals.deepEquals(a, c));
        // Same field values in different classes are not equal.
        assertFalse(DeepEquals.deepEquals(new Leaf(1), new OtherLeaf(1)));
    }

    @Test
    public void cyclesTerminateAndStillCompareTheirFields() {
        Node a = node("a", 1);
        // A self-loop, which must end the comparison and the hash rather than recurse forever.
        a.next = a;
        Node b = node("a", 1);
        b.next = b;
        assertTrue(DeepEquals.deepEquals(a, b));
        assertEquals(DeepEquals.deepHashCode(a), DeepEquals.deepHashCode(b));
        Node c = node("a", 1);
        // next is a separate node named other, so the comparison must reach into next and its
        // name.
        c.next = node("other", 1);
        assertFalse(DeepEquals.deepEquals(a, c));
        // Each Child points back to its Parent through the set, and order within the set does not
        // matter.
        assertTrue(DeepEquals.deepEquals(parent(1, 2), parent(2, 1)));
        assertFalse(DeepEquals.deepEquals(parent(1, 2), parent(1, 3)));
    }

    @Test
    public void sharedReferencesCompareAndHashLikeCopies() {
        Leaf shared = new Leaf(1);
        Node a = node("n");
        a.list.add(shared);
        // The same Leaf instance twice must compare like two separate equal Leafs.
        a.list.add(shared);
        Node b = node("n");
        b.list.add(new Leaf(1));
        b.list.add(new Leaf(1));
        assertTrue(DeepEquals.deepEquals(a, b));
        assertEquals(DeepEquals.deepHashCode(a), DeepEquals.deepHashCode(b));
        Set<Node> setA = new LinkedHashSet<>(Arrays.asList(a));
        Set<Node> setB = new LinkedHashSet<>(Arrays.asList(b));
        // Nodes inside sets must also match by content, since Node has no equals.
        assertTrue(DeepEquals.deepEquals(setA, setB));
    }
}
