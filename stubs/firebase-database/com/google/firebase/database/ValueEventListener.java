/*
 * Stand-in for Firebase Realtime Database (com.google.firebase.database), which no package
 * registry here serves: a small in-memory store, with only the members the app calls.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
