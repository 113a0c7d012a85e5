package com.google.firebase.auth;

/** Stand-in for FirebaseUser. */
public interface FirebaseUser {
    String getUid();
}
