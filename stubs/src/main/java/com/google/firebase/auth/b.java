package com.google.firebase.auth;

/** Stand-in for FirebaseUser (shipped obfuscated as "b"). */
public interface b {
    /** getUid */
    String d();
}
