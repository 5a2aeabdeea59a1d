package org.dordetix.jbb.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Tree of separator-delimited strings, laid out as a table for row-spanning cells: one row per
 * value, one column per level. At each level a node spans the rows of all values under it; a value
 * that ends above a level gets an empty cell of one row there.
 */
public class StringSubTree {

    private final String separator;
    private final Node root = new Node();
    private int maxLevel;

    public StringSubTree(String separator) {
        this.separator = separator;
    }

    public void add(String value) {
        // Pattern.quote makes the separator literal, so "." or "|" split as plain text. split
        // drops trailing empty parts: "a.b." adds a.b.
        String[] parts = value.split(Pattern.quote(separator));
        Node node = root;
        for (String part : parts) {
            // TreeMap keeps the children of each level sorted, which fixes the row order.
            node = node.children.computeIfAbsent(part, k -> new Node());
        }
        // Adding the same value again only sets the flag again, so duplicates count once.
        node.terminal = true;
        // Levels count from 0: "a.b.c" raises maxLevel to 2.
        maxLevel = Math.max(maxLevel, parts.length - 1);
    }

    public void addAll(Collection<String> values) {
        for (String value : values) {
            add(value);
        }
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Cell labels at the level, top to bottom.
     */
    public List<String> getLabels(int level) {
        List<String> labels = new ArrayList<>();
        // The root sits at depth -1, so its children form level 0.
        collect(root, "", -1, level, labels, null);
        return labels;
    }

    /**
     * Row spans of the cells at the level, matching {@link #getLabels(int)}.
     */
    public List<Integer> getSizes(int level) {
        List<Integer> sizes = new ArrayList<>();
        collect(root, "", -1, level, null, sizes);
        return sizes;
    }

    /**
     * All values in row order: sorted level by level, a value before the values below it.
     */
    public List<String> getValues() {
        List<String> values = new ArrayList<>();
        collectValues(root, null, values);
        return values;
    }

    private void collect(Node node, String label, int depth, int level, List<String> labels, List<Integer> sizes) {
        // A node at the level asked for spans one row per value under it: a with a.x and a.y spans
        // 2.
        if (depth == level) {
            add(labels, sizes, label, node.size());
            return;
        }
        // A value ending above the level still takes one empty row, so every column sums to the
        // same row count. It comes before its children, as in getValues.
        if (node.terminal) {
            add(labels, sizes, "", 1);
        }
        for (Map.Entry<String, Node> e : node.children.entrySet()) {
            collect(e.getValue(), e.getKey(), depth + 1, level, labels, sizes);
        }
    }

    private static void add(List<String> labels, List<Integer> sizes, String label, int size) {
        if (labels != null) {
            labels.add(label);
        }
        if (sizes != null) {
            sizes.add(size);
        }
    }

    private void collectValues(Node node, String path, List<String> values) {
        if (node.terminal) {
            values.add(path);
        }
        for (Map.Entry<String, Node> e : node.children.entrySet()) {
            // The root path is null, so top-level values get no leading separator.
            collectValues(e.getValue(), path == null ? e.getKey() : path + separator + e.getKey(), values);
        }
    }

    private static final class Node {
        private final Map<String, Node> children = new TreeMap<>();
        private boolean terminal;

        private int size() {
            // Counts the values ending at or below this node, which is the number of rows it
            // spans.
            int size = terminal ? 1 : 0;
            for (Node child : children.values()) {
                size += child.size();
            }
            return size;
        }
    }
}
