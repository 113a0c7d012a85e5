package com.google.firebase.storage;

import java.io.File;

/**
 * Stand-in for FirebaseStorage: a bucket is a folder on this machine, {@link #root} followed by the
 * bucket's host name (the system property firebase.storage.dir, else firebase-storage in the
 * temporary folder).
 */
public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();
    public static final File root = new File(System.getProperty("firebase.storage.dir",
            new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath()));

    public static FirebaseStorage getInstance() {
        return instance;
    }

    /** "gs://bucket/path" */
    public StorageReference getReferenceFromUrl(String url) {
        String path = url.startsWith("gs://") ? url.substring("gs://".length()) : url;
        return new StorageReference(new File(root, path));
    }
}
