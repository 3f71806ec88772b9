// Part of the in-memory stand-in for the Firebase Realtime Database, whose server can't be had
// here: one JSON tree in this process, with its listeners, queries and transactions.
package com.google.firebase.database;

import java.util.Map;

/** Writes queued at a location, applied when the client goes offline, as the server does when a client drops. */
public class OnDisconnect {
    private final DatabaseReference ref;

    OnDisconnect(DatabaseReference ref) {
        this.ref = ref;
    }

    public void setValue(Object value, DatabaseReference.CompletionListener listener) {
        setValue(value, null, listener);
    }

    public void setValue(final Object value, final Object priority, DatabaseReference.CompletionListener listener) {
        queue(() -> ref.db.write(ref.path, Node.of(value, priority)), listener);
    }

    public void removeValue(DatabaseReference.CompletionListener listener) {
        setValue(null, listener);
    }

    public void updateChildren(final Map<String, Object> update, DatabaseReference.CompletionListener listener) {
        queue(() -> ref.db.write(ref.updates(update)), listener);
    }

    /** Drops the writes queued at this location and below it. */
    public void cancel(DatabaseReference.CompletionListener listener) {
        ref.db.cancelOnDisconnect(ref.path);
        listener.onComplete(null, ref);
    }

    private void queue(Runnable write, DatabaseReference.CompletionListener listener) {
        ref.db.onDisconnect(ref.path, write);
        listener.onComplete(null, ref);
    }
}
