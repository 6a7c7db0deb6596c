/*
 * Stand-in for Firebase Realtime Database (com.google.firebase.database), which no package
 * registry here serves: a small in-memory store, with only the members the app calls.
 */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final Map<String, DatabaseReference> references = new HashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public void goOnline() {
    }

    public synchronized DatabaseReference getReference(String path) {
        return references.computeIfAbsent(path, key -> new DatabaseReference());
    }
}
