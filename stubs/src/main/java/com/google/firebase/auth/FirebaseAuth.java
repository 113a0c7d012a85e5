package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for FirebaseAuth: nobody is ever signed in; an added state listener is told once, at
 * once, as Firebase does, and anonymous sign-in never completes.
 */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listener.onAuthStateChanged(this);
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }

    public Task<AuthResult> signInAnonymously() {
        return new Task<AuthResult>();
    }

    /** Stand-in for FirebaseAuth.AuthStateListener. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }
}
