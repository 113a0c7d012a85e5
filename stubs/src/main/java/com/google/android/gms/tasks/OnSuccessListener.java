package com.google.android.gms.tasks;

/** Stand-in for Google Play services OnSuccessListener. */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
