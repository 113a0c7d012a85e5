package com.google.android.gms.tasks;

/** Stand-in for Google Play services OnCompleteListener (shipped obfuscated as "a"). */
public interface a<T> {
    void onComplete(d<T> task);
}
