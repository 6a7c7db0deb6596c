/*
 * Stand-in for Firebase Realtime Database (com.google.firebase.database), which no package
 * registry here serves: a small in-memory store, with only the members the app calls.
 */
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return value;
    }
}
