// Part of the in-memory stand-in for the Firebase Realtime Database, whose server can't be had
// here: one JSON tree in this process, with its listeners, queries and transactions.
package com.google.firebase.database;

/** previousChildName is the key of the child before this one in the query's order, or null. */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
