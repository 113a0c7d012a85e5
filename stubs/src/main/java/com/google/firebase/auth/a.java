package com.google.firebase.auth;

/** Stand-in for AuthResult (shipped obfuscated as "a"). */
public interface a {
    /** getUser */
    b a();
}
