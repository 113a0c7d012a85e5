package com.google.firebase.storage;

/** Stand-in for OnPausedListener-style task callbacks of Firebase Storage (shipped obfuscated as "d"). */
public interface d<T> {
    void b(T snapshot);
}
