/*
 * Stand-in for Firebase Realtime Database (com.google.firebase.database), which no package
 * registry here serves: a small in-memory store, with only the members the app calls.
 */
package com.google.firebase.database;

public class DatabaseError {
}
