package com.google.android.gms.tasks;

/** Stand-in for Google Play services OnSuccessListener (shipped obfuscated as "c"). */
public interface c<T> {
    void a(T result);
}
