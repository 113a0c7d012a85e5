package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for FirebaseAuth (members shipped obfuscated): nobody is ever signed in; an added
 * state listener is told once, at once, as Firebase does, and anonymous sign-in never completes.
 */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    /** getInstance */
    public static FirebaseAuth a() {
        return instance;
    }

    /** addAuthStateListener */
    public void a(a listener) {
        listener.a(this);
    }

    /** getCurrentUser */
    public b b() {
        return null;
    }

    /** signInAnonymously */
    public Task<com.google.firebase.auth.a> c() {
        return new Task<com.google.firebase.auth.a>();
    }

    /** Stand-in for FirebaseAuth.AuthStateListener. */
    public interface a {
        void a(FirebaseAuth auth);
    }
}
