package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services Task (shipped obfuscated as "d"): a task that never completes,
 * since no Google service is reached; listeners are accepted and kept.
 */
public class d<T> {
    /** isSuccessful */
    public boolean b() {
        return false;
    }

    /** getResult: a task that never completes has none */
    public T c() {
        return null;
    }

    public d<T> a(a<T> listener) {
        return this;
    }

    public d<T> a(b listener) {
        return this;
    }

    public d<T> a(c<T> listener) {
        return this;
    }
}
