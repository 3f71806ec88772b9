// Part of the in-memory stand-in for the Firebase Realtime Database, whose server can't be had
// here: one JSON tree in this process, with its listeners, queries and transactions.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** One node of the tree. A node is never changed once built: a write builds new ones on its path. */
final class Node {
    /** String, Long, Double or Boolean; null for an object. */
    final Object leaf;
    /** Empty for a leaf. */
    final Map<String, Node> children;
    final Object priority;

    private Node(Object leaf, Map<String, Node> children, Object priority) {
        this.leaf = leaf;
        this.children = children;
        this.priority = priority;
    }

    static Node object(Map<String, Node> children) {
        return children.isEmpty() ? null : new Node(null, children, null);
    }

    /** The node of a written value; null for null or an empty object. Whole numbers become Long. */
    static Node of(Object value, Object priority) {
        if (value == null) return null;
        if (ServerValue.TIMESTAMP.equals(value)) value = System.currentTimeMillis();
        if (value instanceof List) {
            Map<String, Object> map = new HashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) map.put(String.valueOf(i), list.get(i));
            value = map;
        }
        if (value instanceof Map) {
            Map<String, Node> children = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Node child = of(e.getValue(), null);
                if (child != null) children.put(String.valueOf(e.getKey()), child);
            }
            return children.isEmpty() ? null : new Node(null, children, priority);
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            value = n.doubleValue() == n.longValue() ? (Object) n.longValue() : (Object) n.doubleValue();
        } else if (!(value instanceof String || value instanceof Boolean)) {
            throw new IllegalArgumentException("can't store a " + value.getClass().getName());
        }
        return new Node(value, Collections.<String, Node>emptyMap(), priority);
    }

    Node withPriority(Object priority) {
        return new Node(leaf, children, priority);
    }

    static Node at(Node node, List<String> path) {
        for (int i = 0; node != null && i < path.size(); i++) node = node.children.get(path.get(i));
        return node;
    }

    /** The tree under node with value at path (from path[i]); parents left empty vanish. */
    static Node put(Node node, List<String> path, int i, Node value) {
        if (i == path.size()) return value;
        String key = path.get(i);
        Node old = node == null ? null : node.children.get(key);
        Node child = put(old, path, i + 1, value);
        if (child == old) return node;
        Map<String, Node> children = new HashMap<>(node == null ? Collections.<String, Node>emptyMap() : node.children);
        if (child == null) children.remove(key);
        else children.put(key, child);
        return children.isEmpty() ? null : new Node(null, children, node == null ? null : node.priority);
    }

    /** The value as Firebase gives it: children in the given order; keys 0..n-1 make a List. */
    static Object value(Node node, Query order) {
        if (node == null) return null;
        if (node.leaf != null) return node.leaf;
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Node> e : order.sorted(node)) map.put(e.getKey(), value(e.getValue(), Query.DEFAULT));
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < map.size(); i++) {
            if (!map.containsKey(String.valueOf(i))) return map;
            list.add(map.get(String.valueOf(i)));
        }
        return list;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Node)) return false;
        Node n = (Node) o;
        return Objects.equals(leaf, n.leaf) && children.equals(n.children) && Objects.equals(priority, n.priority);
    }

    @Override
    public int hashCode() {
        return Objects.hash(leaf, children, priority);
    }
}
