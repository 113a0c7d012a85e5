package com.google.firebase.auth;

/** Stand-in for AuthResult. */
public interface AuthResult {
    FirebaseUser getUser();
}
