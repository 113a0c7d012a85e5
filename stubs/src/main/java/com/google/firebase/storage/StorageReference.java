package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

/** Stand-in for StorageReference: a file in the bucket's folder. */
public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String child) {
        return new StorageReference(new File(file, child));
    }

    /** Copies the local file to this place in the bucket's folder. */
    public UploadTask putFile(Uri file, StorageMetadata metadata) {
        return new UploadTask(new File(file.getPath()), this.file);
    }
}
