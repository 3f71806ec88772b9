// Part of the in-memory stand-in for the Firebase Realtime Database, whose server can't be had
// here: one JSON tree in this process, with its listeners, queries and transactions.
package com.google.firebase.database;

/** A transaction's copy of the data at its location. */
public class MutableData {
    private final String key;
    private Node node;
    private Object priority;

    MutableData(String key, Node node) {
        this.key = key;
        this.node = node;
        this.priority = node == null ? null : node.priority;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return Node.value(node, Query.DEFAULT);
    }

    public void setValue(Object value) {
        node = Node.of(value, null);
    }

    public Object getPriority() {
        return priority;
    }

    public void setPriority(Object priority) {
        this.priority = priority;
    }

    Node node() {
        return node == null ? null : node.withPriority(priority);
    }
}
