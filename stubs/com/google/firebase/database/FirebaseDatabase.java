// Part of the in-memory stand-in for the Firebase Realtime Database, whose server can't be had
// here: one JSON tree in this process, with its listeners, queries and transactions.
package com.google.firebase.database;

import java.net.URI;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The tree, its listeners and the writes queued to run on disconnect. Every access holds its lock. */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private Node root;
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Map.Entry<List<String>, Runnable>> onDisconnect = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public static String getSdkVersion() {
        return "in-memory-1.0";
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    /** The location of the URL's path. */
    public DatabaseReference getReferenceFromUrl(String url) {
        return getReference(URI.create(url).getPath());
    }

    /** Accepted: the tree lives in memory only. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    /** Accepted: the stand-in logs nothing. */
    public void setLogLevel(Logger.Level level) {
    }

    /** Accepted: writes apply at once, so none is outstanding. */
    public void purgeOutstandingWrites() {
    }

    /** The client drops: the queued disconnect writes apply, in the order they were queued. */
    public synchronized void goOffline() {
        for (Map.Entry<List<String>, Runnable> e : onDisconnect) e.getValue().run();
        onDisconnect.clear();
    }

    public void goOnline() {
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) segments.add(s);
        }
        return segments;
    }

    synchronized Node root() {
        return root;
    }

    synchronized void write(List<String> path, Node value) {
        write(Collections.singletonMap(path, value));
    }

    /** Applies every write, then fires the listeners whose data changed. */
    synchronized void write(Map<List<String>, Node> writes) {
        for (Map.Entry<List<String>, Node> e : writes.entrySet()) root = Node.put(root, e.getKey(), 0, e.getValue());
        for (Registration r : new ArrayList<>(registrations)) r.update(root);
    }

    /** Writes value only when the data at path is still expected. */
    synchronized boolean compareAndWrite(List<String> path, Node expected, Node value) {
        if (!Objects.equals(Node.at(root, path), expected)) return false;
        write(path, value);
        return true;
    }

    synchronized void onDisconnect(List<String> location, Runnable write) {
        onDisconnect.add(new AbstractMap.SimpleEntry<>(location, write));
    }

    synchronized void cancelOnDisconnect(List<String> location) {
        onDisconnect.removeIf(e -> e.getKey().size() >= location.size() && e.getKey().subList(0, location.size()).equals(location));
    }

    /** A value listener hears the current data now; a child listener hears each child added. */
    synchronized void listen(Query query, ValueEventListener value, ChildEventListener child) {
        Registration r = new Registration(query, value, child);
        registrations.add(r);
        if (value != null) value.onDataChange(query.snapshot(r.last));
        else r.update(root);
    }

    synchronized void unlisten(Object listener) {
        registrations.removeIf(r -> r.value == listener || r.child == listener);
    }

    private final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        /** What the listener heard last. */
        Node last;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
            if (value != null) last = query.view(root);
        }

        void update(Node root) {
            Node before = last;
            Node now = query.view(root);
            if (Objects.equals(before, now)) return;
            last = now;
            if (value != null) value.onDataChange(query.snapshot(now));
            else childEvents(before, now);
        }

        private void childEvents(Node before, Node now) {
            Map<String, Node> old = before == null ? Collections.<String, Node>emptyMap() : before.children;
            Map<String, Node> current = now == null ? Collections.<String, Node>emptyMap() : now.children;
            List<String> oldOrder = new ArrayList<>(), newOrder = new ArrayList<>();
            for (Map.Entry<String, Node> e : query.sorted(before)) {
                if (!current.containsKey(e.getKey())) child.onChildRemoved(snapshot(e));
                else oldOrder.add(e.getKey());
            }
            List<Map.Entry<String, Node>> sorted = query.sorted(now);
            for (Map.Entry<String, Node> e : sorted) {
                if (old.containsKey(e.getKey())) newOrder.add(e.getKey());
            }
            String previous = null;
            for (Map.Entry<String, Node> e : sorted) {
                Node was = old.get(e.getKey());
                if (was == null) {
                    child.onChildAdded(snapshot(e), previous);
                } else if (!was.equals(e.getValue())) {
                    // moved: its neighbour among the children that stay is another one now
                    if (!Objects.equals(before(oldOrder, e.getKey()), before(newOrder, e.getKey()))) {
                        child.onChildMoved(snapshot(e), previous);
                    }
                    child.onChildChanged(snapshot(e), previous);
                }
                previous = e.getKey();
            }
        }

        private String before(List<String> order, String key) {
            int i = order.indexOf(key);
            return i > 0 ? order.get(i - 1) : null;
        }

        private DataSnapshot snapshot(Map.Entry<String, Node> e) {
            return new DataSnapshot(e.getKey(), e.getValue(), Query.DEFAULT);
        }
    }
}
