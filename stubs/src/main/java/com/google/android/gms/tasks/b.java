package com.google.android.gms.tasks;

/** Stand-in for Google Play services OnFailureListener (shipped obfuscated as "b"). */
public interface b {
    void a(Exception exception);
}
