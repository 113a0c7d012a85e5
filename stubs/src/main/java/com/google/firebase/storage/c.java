package com.google.firebase.storage;

/** Stand-in for FirebaseStorage (shipped obfuscated as "c"). */
public class c {
    private static final c instance = new c();

    /** getInstance */
    public static c a() {
        return instance;
    }

    /** getReferenceFromUrl */
    public g a(String url) {
        return new g(url);
    }
}
