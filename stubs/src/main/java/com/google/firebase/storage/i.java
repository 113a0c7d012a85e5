package com.google.firebase.storage;

import com.google.android.gms.tasks.b;
import com.google.android.gms.tasks.c;

/**
 * Stand-in for UploadTask (shipped obfuscated as "i"): nothing is uploaded and no listener is
 * called.
 */
public class i {
    private final a snapshot = new a();

    /** getSnapshot */
    public a k() {
        return snapshot;
    }

    /** addOnFailureListener */
    public i b(b listener) {
        return this;
    }

    /** addOnSuccessListener */
    public i b(c<a> listener) {
        return this;
    }

    /** addOn...Listener */
    public i a(d<a> listener) {
        return this;
    }

    /** Stand-in for UploadTask.TaskSnapshot. */
    public static class a {
        /** getTask's snapshot key */
        public a b() {
            return this;
        }
    }
}
