// Part of the in-memory stand-in for the Firebase Realtime Database, whose server can't be had
// here: one JSON tree in this process, with its listeners, queries and transactions.
package com.google.firebase.database;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** A location. Writes apply at once, fire the listeners whose data changed, then complete. */
public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new SecureRandom();
    private static long lastPush;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(db, childPath);
    }

    public String getKey() {
        return key();
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(db, path.subList(0, path.size() - 1));
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference(db, Collections.<String>emptyList());
    }

    /** A child whose key sorts after every key pushed before it: 9 characters of a rising count, 11 random. */
    public DatabaseReference push() {
        long n;
        synchronized (DatabaseReference.class) {
            n = lastPush = Math.max(System.currentTimeMillis() << 12, lastPush + 1);
        }
        char[] key = new char[20];
        for (int i = 8; i >= 0; i--, n >>= 6) key[i] = PUSH_CHARS.charAt((int) (n & 63));
        for (int i = 9; i < key.length; i++) key[i] = PUSH_CHARS.charAt(RANDOM.nextInt(64));
        return child(new String(key));
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }

    /** Writes the value with no priority; null removes it. */
    public void setValue(Object value, CompletionListener listener) {
        setValue(value, null, listener);
    }

    public void setValue(Object value, Object priority, CompletionListener listener) {
        db.write(path, Node.of(value, priority));
        listener.onComplete(null, this);
    }

    public void setPriority(Object priority, CompletionListener listener) {
        synchronized (db) {
            Node node = Node.at(db.root(), path);
            if (node != null) db.write(path, node.withPriority(priority));
        }
        listener.onComplete(null, this);
    }

    /** The keys of update are paths relative to this location. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        db.write(updates(update));
        listener.onComplete(null, this);
    }

    Map<List<String>, Node> updates(Map<String, Object> update) {
        Map<List<String>, Node> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) writes.put(child(e.getKey()).path, Node.of(e.getValue(), null));
        return writes;
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    /**
     * Runs the handler on the database's own thread and returns at once. When the data changed
     * while doTransaction ran, it runs again on the new data, as on the server.
     */
    public void runTransaction(final Transaction.Handler handler) {
        new Thread(() -> {
            Transaction.Result result;
            Node node;
            do {
                node = Node.at(db.root(), path);
                result = handler.doTransaction(new MutableData(key(), node));
            } while (result != null && result.isSuccess() && !db.compareAndWrite(path, node, result.data.node()));
            handler.onComplete(null, result != null && result.isSuccess(), snapshot(view(db.root())));
        }, "FirebaseDatabase transaction").start();
    }
}
