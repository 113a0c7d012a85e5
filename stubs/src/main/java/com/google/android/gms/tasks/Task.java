package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services Task: a task that never completes, since no Google service is
 * reached; listeners are accepted and kept.
 */
public class Task<T> {
    public boolean isSuccessful() {
        return false;
    }

    /** A task that never completes has no result. */
    public T getResult() {
        return null;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        return this;
    }
}
