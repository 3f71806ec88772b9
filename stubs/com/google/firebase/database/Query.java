// Part of the in-memory stand-in for the Firebase Realtime Database, whose server can't be had
// here: one JSON tree in this process, with its listeners, queries and transactions.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A location with an order, a range on that order and a limit. Each call returns a new Query.
 * Without orderBy, children sort by priority then key.
 */
public class Query {
    static final Query DEFAULT = new Query(null, Collections.<String>emptyList());
    private static final int BY_PRIORITY = 0, BY_KEY = 1, BY_VALUE = 2, BY_CHILD = 3;
    /** The order value of an object: after every leaf. */
    private static final Object OBJECT = new Object();

    final FirebaseDatabase db;
    final List<String> path;
    private int order = BY_PRIORITY;
    private List<String> orderChild;
    private boolean hasStart, hasEnd;
    private Object startValue, endValue;
    private String startKey, endKey;
    private int limit;
    private boolean limitLast;

    Query(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.order = order;
        q.orderChild = orderChild;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.startValue = startValue;
        q.endValue = endValue;
        q.startKey = startKey;
        q.endKey = endKey;
        q.limit = limit;
        q.limitLast = limitLast;
        return q;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    /** Accepted: the whole tree is always here. */
    public void keepSynced(boolean keepSynced) {
    }

    public Query orderByKey() {
        return ordered(BY_KEY, null);
    }

    public Query orderByValue() {
        return ordered(BY_VALUE, null);
    }

    public Query orderByPriority() {
        return ordered(BY_PRIORITY, null);
    }

    public Query orderByChild(String path) {
        return ordered(BY_CHILD, FirebaseDatabase.split(path));
    }

    /**
     * A later order replaces an earlier one here; Firebase throws IllegalArgumentException when a
     * query gets a second orderBy call.
     */
    private Query ordered(int order, List<String> child) {
        Query q = copy();
        q.order = order;
        q.orderChild = child;
        return q;
    }

    public Query startAt(String value) {
        return range(value, null, true, false);
    }

    public Query startAt(double value) {
        return range(value, null, true, false);
    }

    public Query startAt(boolean value) {
        return range(value, null, true, false);
    }

    public Query startAt(String value, String key) {
        return range(value, key, true, false);
    }

    public Query startAt(double value, String key) {
        return range(value, key, true, false);
    }

    public Query startAt(boolean value, String key) {
        return range(value, key, true, false);
    }

    public Query endAt(String value) {
        return range(value, null, false, true);
    }

    public Query endAt(double value) {
        return range(value, null, false, true);
    }

    public Query endAt(boolean value) {
        return range(value, null, false, true);
    }

    public Query endAt(String value, String key) {
        return range(value, key, false, true);
    }

    public Query endAt(double value, String key) {
        return range(value, key, false, true);
    }

    public Query endAt(boolean value, String key) {
        return range(value, key, false, true);
    }

    public Query equalTo(String value) {
        return range(value, null, true, true);
    }

    public Query equalTo(double value) {
        return range(value, null, true, true);
    }

    public Query equalTo(boolean value) {
        return range(value, null, true, true);
    }

    public Query equalTo(String value, String key) {
        return range(value, key, true, true);
    }

    public Query equalTo(double value, String key) {
        return range(value, key, true, true);
    }

    public Query equalTo(boolean value, String key) {
        return range(value, key, true, true);
    }

    /**
     * A second startAt, endAt or equalTo silently overwrites the bound here, where Firebase
     * throws. Under orderByKey this stub ignores the key argument and compares a non-string value
     * by its string form, while Firebase rejects both.
     */
    private Query range(Object value, String key, boolean start, boolean end) {
        Query q = copy();
        if (start) {
            q.hasStart = true;
            q.startValue = value;
            q.startKey = key;
        }
        if (end) {
            q.hasEnd = true;
            q.endValue = value;
            q.endKey = key;
        }
        return q;
    }

    public Query limitToFirst(int limit) {
        return limited(limit, false);
    }

    public Query limitToLast(int limit) {
        return limited(limit, true);
    }

    /**
     * A later limit replaces an earlier one and zero means no limit here; Firebase throws on a
     * limit that is not positive or on a second limit.
     */
    private Query limited(int limit, boolean last) {
        Query q = copy();
        q.limit = limit;
        q.limitLast = last;
        return q;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, null);
        return listener;
    }

    /**
     * The listener is called at once on the calling thread, before this method returns; Firebase
     * delivers the snapshot later, asynchronously.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(snapshot(view(db.root())));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(this, null, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unlisten(listener);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    DataSnapshot snapshot(Node view) {
        return new DataSnapshot(key(), view, this);
    }

    /** What this query selects: the location's node, or with a range or limit only the children in it. */
    Node view(Node root) {
        Node node = Node.at(root, path);
        if (!hasStart && !hasEnd && limit == 0) return node;
        List<Map.Entry<String, Node>> selected = new ArrayList<>();
        for (Map.Entry<String, Node> e : sorted(node)) {
            if ((!hasStart || compare(e, startValue, startKey, -1) >= 0) && (!hasEnd || compare(e, endValue, endKey, 1) <= 0)) {
                selected.add(e);
            }
        }
        if (limit > 0 && selected.size() > limit) {
            selected = limitLast ? selected.subList(selected.size() - limit, selected.size()) : selected.subList(0, limit);
        }
        Map<String, Node> children = new HashMap<>();
        for (Map.Entry<String, Node> e : selected) children.put(e.getKey(), e.getValue());
        return Node.object(children);
    }

    /** The node's children in this query's order. */
    List<Map.Entry<String, Node>> sorted(Node node) {
        List<Map.Entry<String, Node>> entries = new ArrayList<>();
        if (node != null) entries.addAll(node.children.entrySet());
        entries.sort((a, b) -> {
            int c = order == BY_KEY ? 0 : compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
            return c != 0 ? c : compareKeys(a.getKey(), b.getKey());
        });
        return entries;
    }

    /** A child against a range's bound; a bound without a key takes every key at its value. */
    private int compare(Map.Entry<String, Node> e, Object value, String key, int noKey) {
        if (order == BY_KEY) return compareKeys(e.getKey(), String.valueOf(value));
        int c = compareValues(orderValue(e.getValue()), value);
        if (c != 0) return c;
        return key == null ? -noKey : compareKeys(e.getKey(), key);
    }

    private Object orderValue(Node node) {
        if (order == BY_PRIORITY) return node.priority;
        if (order == BY_CHILD) node = Node.at(node, orderChild);
        return node == null ? null : node.leaf != null ? node.leaf : OBJECT;
    }

    /** null, false, true, numbers, strings, objects. */
    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        return value instanceof String ? 4 : 5;
    }

    /** Keys that are 32-bit integers first, numerically, then the rest as strings. */
    private static int compareKeys(String a, String b) {
        Long x = intKey(a), y = intKey(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    }

    private static Long intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long n = Long.parseLong(key);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? (Long) n : null;
    }
}
