package com.google.firebase.storage;

import java.io.File;

/**
 * Stand-in for FirebaseStorage (shipped obfuscated as "c"): a bucket is a folder on this machine,
 * {@link #root} followed by the bucket's host name (the system property
 * firebase.storage.dir, else firebase-storage in the temporary folder).
 */
public class c {
    private static final c instance = new c();
    public static final File root = new File(System.getProperty("firebase.storage.dir",
            new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath()));

    /** getInstance */
    public static c a() {
        return instance;
    }

    /** getReferenceFromUrl: "gs://bucket/path" */
    public g a(String url) {
        String path = url.startsWith("gs://") ? url.substring("gs://".length()) : url;
        return new g(new File(root, path));
    }
}
