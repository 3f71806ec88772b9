// Part of the in-memory stand-in for the Firebase Realtime Database, whose server can't be had
// here: one JSON tree in this process, with its listeners, queries and transactions.
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Node node;
    private final Query order;

    DataSnapshot(String key, Node node, Query order) {
        this.key = key;
        this.node = node;
        this.order = order;
    }

    public boolean exists() {
        return node != null;
    }

    public String getKey() {
        return key;
    }

    public Object getPriority() {
        return node == null ? null : node.priority;
    }

    public Object getValue() {
        return Node.value(node, order);
    }
}
