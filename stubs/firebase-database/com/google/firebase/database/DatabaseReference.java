/*
 * Stand-in for Firebase Realtime Database (com.google.firebase.database), which no package
 * registry here serves: a small in-memory store, with only the members the app calls.
 */
package com.google.firebase.database;

public class DatabaseReference {
    private volatile Object value;

    public void setValue(Object value) {
        this.value = value;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(value));
    }
}
